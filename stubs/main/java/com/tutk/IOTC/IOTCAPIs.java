package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stub.DeviceTable;

/**
 * Stand-in for the TUTK IOTC SDK calls the app makes: the LAN search and the session check. The
 * devices are those of the stand-in device table (stub.DeviceTable).
 */
public class IOTCAPIs {

    public static final int IOTC_ER_INVALID_SID = -14;

    /**
     * The devices on this LAN that answer, at most after waitMs. The count goes into num[0].
     */
    public static st_LanSearchInfo[] IOTC_Lan_Search(int[] num, int waitMs) {
        List<st_LanSearchInfo> found = new ArrayList<>();
        for (DeviceTable.Device d : DeviceTable.devices().values()) {
            if (d.lan && d.answers()) {
                st_LanSearchInfo info = new st_LanSearchInfo();
                byte[] uid = d.uid.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(uid, 0, info.UID, 0, uid.length);
                found.add(info);
            }
        }
        num[0] = found.size();
        return found.toArray(new st_LanSearchInfo[0]);
    }

    /**
     * Fills in how the session is connected: LAN for a device on this LAN, P2P otherwise.
     */
    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        DeviceTable.Device d = P2PTunnelAPIs.deviceOf(sid);
        if (d == null) {
            return IOTC_ER_INVALID_SID;
        }
        info.Mode = (byte) (d.lan ? 2 : 0);
        byte[] ip = d.host.getBytes(StandardCharsets.US_ASCII);
        info.RemoteIP = new byte[17];
        System.arraycopy(ip, 0, info.RemoteIP, 0, Math.min(ip.length, 16));
        return 0;
    }
}

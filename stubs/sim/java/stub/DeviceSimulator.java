package stub;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the devices themselves: every camera and NVR of the stand-in device table,
 * listening on its own address of this machine (127.0.0.N). Cameras answer the camera HTTP API
 * (CameraServer), NVRs the protocol the RSNet stand-in speaks (NvrServer).
 */
public class DeviceSimulator {

    private static Map<String, CameraServer> cameras;
    private static Map<String, NvrServer> nvrs;

    /** Starts every device once; later calls do nothing. */
    public static synchronized void start() {
        if (cameras != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        cameras = new LinkedHashMap<>();
        nvrs = new LinkedHashMap<>();
        for (DeviceTable.Device d : DeviceTable.devices().values()) {
            try {
                if (d.isNvr()) {
                    NvrServer s = new NvrServer(d);
                    s.start();
                    nvrs.put(d.uid, s);
                } else {
                    CameraServer s = new CameraServer(d);
                    s.start();
                    cameras.put(d.uid, s);
                }
            } catch (BindException e) {
                throw new IllegalStateException("The address of " + d.uid + " is taken: is another simulator running?", e);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Every device back as the device table describes it. */
    public static synchronized void restart() {
        start();
        for (CameraServer c : cameras.values()) {
            c.restart();
        }
        for (NvrServer n : nvrs.values()) {
            n.restart();
        }
    }

    public static CameraServer camera(String uid) {
        start();
        return cameras.get(uid);
    }

    public static NvrServer nvr(String uid) {
        start();
        return nvrs.get(uid);
    }

    /** When a recording of the table starts: today's date (UTC) less its days, plus its time. */
    static long startOf(DeviceTable.Recording r) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -r.daysAgo);
        return c.getTimeInMillis() + r.start * 1000L;
    }

    /** The channel's recording that runs at that time, or else the next one of that day. */
    static DeviceTable.Recording recordingAt(DeviceTable.Device d, int channel, long millis) {
        DeviceTable.Recording next = null;
        for (DeviceTable.Recording r : d.recordings) {
            long start = startOf(r);
            if (r.channel != channel || millis >= start + r.seconds * 1000L || start - millis > 86400000L) {
                continue;
            }
            if (millis >= start) {
                return r;
            }
            if (next == null || start < startOf(next)) {
                next = r;
            }
        }
        return next;
    }

    /** A frame of video ('V') or audio ('A'): kind, frame type, microseconds, length, data. */
    static void writeFrame(DataOutputStream out, char kind, char type, long micros, byte[] data) throws IOException {
        synchronized (out) {
            out.writeByte(kind);
            out.writeByte(type);
            out.writeLong(micros);
            out.writeInt(data.length);
            out.write(data);
        }
    }
}

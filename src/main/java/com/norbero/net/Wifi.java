package com.norbero.net;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi: the network it is on, and a temporary switch to a camera's access point.
 */
public class Wifi {

    private static final long CONNECT_TIMEOUT_MS = 20000;

    private WifiManager wifiManager;
    /**
     * The network the phone was on before connectTo, -1 when none is remembered.
     */
    private int previousNetworkId = -1;
    private int joinedNetworkId = -1;

    public Wifi(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The name of the Wi-Fi network the phone is on, without quotes, or null when it is on none.
     */
    public String getConnectedSSID() {
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info != null ? info.getSSID() : null;
        if (ssid == null || ssid.isEmpty() || ssid.equals(WifiManager.UNKNOWN_SSID) || ssid.equals("0x")) {
            return null;
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Joins an open network (a camera's access point) and waits until the phone is on it. The
     * network the phone was on is remembered for restoreWifiSettings.
     *
     * @return false when the phone could not join it in time
     */
    public boolean connectTo(String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        previousNetworkId = info != null ? info.getNetworkId() : -1;

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        joinedNetworkId = wifiManager.addNetwork(config);
        if (joinedNetworkId < 0 || !wifiManager.enableNetwork(joinedNetworkId, true)) {
            return false;
        }
        wifiManager.reconnect();
        return waitFor(ssid);
    }

    /**
     * Leaves the network joined by connectTo and goes back to the one the phone was on.
     */
    public void restoreWifiSettings() {
        if (joinedNetworkId >= 0) {
            wifiManager.removeNetwork(joinedNetworkId);
            joinedNetworkId = -1;
        }
        if (previousNetworkId >= 0) {
            wifiManager.enableNetwork(previousNetworkId, true);
            wifiManager.reconnect();
            previousNetworkId = -1;
        }
    }

    private boolean waitFor(String ssid) {
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            if (ssid.equals(getConnectedSSID())) {
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}

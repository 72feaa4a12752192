package com.tutk.IOTC;

/**
 * Stand-in for the TUTK SDK's session information: how a session is connected and to what.
 */
public class St_SInfo {
    /** 0 P2P, 1 relay, 2 LAN. */
    public byte Mode;
    /** The device's IP address, NUL-terminated. */
    public byte[] RemoteIP = new byte[17];
}

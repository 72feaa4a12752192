package com.tutk.IOTC;

/**
 * Stand-in for the TUTK SDK's LAN search result: the UID of a device that answered, in a buffer of
 * fixed size whose end is null padding.
 */
public class st_LanSearchInfo {
    public byte[] UID = new byte[21];
}

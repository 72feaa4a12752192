package com.tutk.IOTC;

/**
 * Stand-in for the TUTK SDK's LAN search result: the UID of a device that answered.
 */
public class st_LanSearchInfo {
    public byte[] UID;
}

package com.norbero.cloudsdk;

import com.tutk.IOTC.P2PTunnelAPIs;

/**
 * The app's face of the TUTK P2P tunnel agent: one agent per process, sessions by device UID,
 * and local TCP ports mapped through a session to a port on the device.
 */
public final class TUTKTunnelWrap {

    private TUTKTunnelWrap() {
    }

    /**
     * @return 0, or -3 when the agent is already initialized; anything else is an error
     */
    public static int P2PTunnelAgentInitialize(int maxConnections) {
        return P2PTunnelAPIs.P2PTunnelAgentInitialize(maxConnections);
    }

    public static int P2PTunnelAgentDeInitialize() {
        return P2PTunnelAPIs.P2PTunnelAgentDeInitialize();
    }

    /**
     * Blocks until the device answers or the attempt fails.
     *
     * @return the session id, or an error code below 0
     */
    public static int P2PTunnelAgentConnect(String uid) {
        return P2PTunnelAPIs.P2PTunnelAgent_Connect(uid, new byte[0], 0, new int[1]);
    }

    /** Aborts a connection attempt to this UID running on another thread. */
    public static int P2PTunnelAgentStopConnect(String uid) {
        return P2PTunnelAPIs.P2PTunnelAgent_Connect_Stop(uid);
    }

    public static int P2PTunnelAgentDisconnect(int sid) {
        return P2PTunnelAPIs.P2PTunnel_Disconnect(sid);
    }

    /**
     * @return the mapping index, or -30002 when the local port is taken, or another error below 0
     */
    public static int P2PTunnelAgentPortMapping(int sid, int localPort, int remotePort) {
        return P2PTunnelAPIs.P2PTunnelAgent_PortMapping(sid, localPort, remotePort);
    }

    public static int P2PTunnelAgentStopPortMapping(int index) {
        return P2PTunnelAPIs.P2PTunnelAgent_StopPortMapping(index);
    }
}

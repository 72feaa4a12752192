package com.norbero.cloudsdk;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Java face of the native iotc library. Each instance owns at most one connection agent, held as
 * an opaque ByteBuffer handle that only the native side interprets.
 */
public class IotcWrap {
    /**
     * Set once nativeInit succeeds and shared by all instances. If init fails, the next
     * constructor tries again.
     */
    private static boolean initialized = false;
    private ByteBuffer iotcAgent;
    /**
     * Shared by every instance. While it is null, connect always returns false.
     */
    private static WebRequestsProvider provider;

    static {
        try {
            System.loadLibrary("iotcjni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(IotcWrap.class.getName(), "Cannot load iotc library!");
        }
    }

    /**
     * Set an implementation of {@link WebRequestsProvider} to use.
     */
    public static void setWebRequestsProvider(WebRequestsProvider provider) {
        // Only connects made after this call see the new provider.
        IotcWrap.provider = provider;
    }

    public IotcWrap() {
        if (!initialized) {
            // The flag is checked again under the class lock so that concurrent constructors call
            // nativeInit only once.
            synchronized (IotcWrap.class) {
                if (!initialized) {
                    initialized = nativeInit();
                }
            }
        }

        if (!initialized) {
            Log.e(IotcWrap.class.getName(), "Cannot initialize iotc!");
        }
    }

    /**
     * Start discovery.
     *
     * @param listener    a DiscoveryListener.
     * @return            true if all is ok, false otherwise.
     */
    public boolean discovery(DiscoveryListener listener) {
        // A null listener returns false without calling into native code.
        return (listener != null) ? nativeDiscovery(listener) : false;
    }

    /**
     * Connect to a device.
     *
     * @param uid         the uid of the device.
     * @param listener    an IotcWrapListener.
     * @return            true if all is ok, false otherwise.
     */
    public boolean connect(String uid, IotcWrapListener listener) {
        // Empty strings are passed on when there is no provider or the server list is empty.
        String master_ip = "";
        String network_api_token = "";
        String network_user_id = "";
        ServerInfo[] servers = null;

        if (provider != null) {
            servers = provider.getServers();
        }

        // Only the first server is used. Its username goes into the token slot and its password
        // into the user id slot, and these are passed to nativeConnect as username and password.
        if (servers != null && servers.length > 0) {
            master_ip = servers[0].getIp();
            network_api_token = servers[0].getUsername();
            network_user_id = servers[0].getPassword();
        }

        // Returns false if an agent already exists, so a connected instance must be disconnected
        // before it can connect again.
        if (listener != null && iotcAgent == null && provider != null) {
            synchronized (this) {
                // Checked again under the lock so two racing calls cannot both create an agent.
                if (iotcAgent == null) {
                    iotcAgent = nativeConnect(uid, master_ip, network_api_token, network_user_id, listener, provider);
                    return (iotcAgent != null);
                }
            }
        }

        return false;
    }

    /**
     * Disconnect from device (if is connected to one).
     */
    public void disconnect() {
        ByteBuffer agent;
        synchronized (this) {
            // The handle is taken out under the lock but released outside it, so a slow native
            // teardown does not block other callers. A second call finds null and does nothing.
            agent = iotcAgent;
            iotcAgent = null;
        }
        if (agent != null) {
            nativeDisconnect(agent);
        }
    }

    /**
     * Map a socket on android with a socket on device.
     *
     * @param localPort    the port on android.
     * @param remotePort   the port on device.
     * @param type         the protocol to map.
     * @return             true if all is ok, false otherwise.
     */
    public boolean portMap(int localPort, int remotePort, Protocol type) {
        // Returns false when no agent is connected.
        if (iotcAgent != null) {
            synchronized (this) {
                if (iotcAgent != null) {
                    return nativePortMap(iotcAgent, localPort, remotePort, type);
                }
            }
        }
        return false;
    }

    /**
     * This interface will notify status of connection with device.
     */
    public interface IotcWrapListener {

        /**
         * Called when iotc agent status are changed.
         *
         * @param uid       the uid of the device.
         * @param status    the new status description
         * @param action    the kind of notification.
         */
        void onStatusChanged(String uid, String status, String action);
    }

    /**
     * This interface will notify when discovery ends.
     */
    public interface DiscoveryListener {

        /**
         * Called when a discovery has been done.
         *
         * @param master_uids     an array containing uids of devices that are in the same network of this device.
         * @param master_ips      each uid will have his ip in the corresponding position.
         */
        void onDiscoveryComplete(String[] master_uids, String[] master_ips);
    }

    /**
     * Protocol of a port mapping.
     */
    public enum Protocol {
        /**
         * User Datagram Protocol
         */
        UDP,
        /**
         * Transmission Control Protocol
         */
        TCP,

        /**
         * Real Time Streaming Protocol
         */
        RTSP;
    }

    /**
     * Implement this interface to be able to actually perform HTTP requests.
     */
    public static interface WebRequestsProvider {
        /**
         * Get active P2P Relay servers list (Master + Slave).
         *
         * @return an array of ServerInfo objects
         */
        ServerInfo[] getServers();

        /**
         * Get remote sdp, passing the local sdp to the given url.
         *
         * @param url  the request url.
         * @param sdp  the local session description protocol.
         * @return a string contains the remote sdp, or null in case of problems.
         */
        String getRemoteSdp(String url, String sdp);
    }

    /**
     * Use this class to get info about servers.
     */
    public static class ServerInfo {
        private String ip;
        private String password;
        private String username;

        public ServerInfo(String ip, String username, String password) {
            this.ip = ip;
            this.username = username;
            this.password = password;
        }

        public String getIp() {
            return ip;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }

    private native ByteBuffer nativeConnect(String uid, String ip, String username, String password, IotcWrapListener listener, WebRequestsProvider provider);
    private native void nativeDisconnect(ByteBuffer iotcAgent);
    private native boolean nativeDiscovery(DiscoveryListener listener);
    private native boolean nativeInit();
    private native boolean nativePortMap(ByteBuffer iotcAgent, int localPort, int remotePort, Protocol type);
}

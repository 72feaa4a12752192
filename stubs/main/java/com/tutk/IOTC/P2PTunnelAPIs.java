package com.tutk.IOTC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stub.DeviceTable;

/**
 * Stand-in for the TUTK P2P tunnel agent. A session is opened to a device of the stand-in device
 * table by its UID; a port mapping is a real TCP forwarder from 127.0.0.1:local to the device's
 * host and the remote port asked for.
 */
public class P2PTunnelAPIs {

    public static final int IOTC_ER_ALREADY_INITIALIZED = -3;
    public static final int IOTC_ER_NOT_INITIALIZED = -12;
    public static final int IOTC_ER_INVALID_SID = -14;
    public static final int IOTC_ER_CAN_NOT_FIND_DEVICE = -19;
    public static final int IOTC_ER_DEVICE_NOT_LISTENING = -24;
    public static final int TUNNEL_ER_BIND_LOCAL_SERVICE = -30002;
    public static final int TUNNEL_ER_INVALID_ARG = -30003;

    private static boolean initialized;
    private static int nextSid, nextMapping;
    private static final Map<Integer, DeviceTable.Device> sessions = new HashMap<>();
    private static final Map<Integer, Mapping> mappings = new HashMap<>();

    /**
     * maxConnections is ignored, so any number of sessions can be opened, while the TUTK agent
     * limits the number of connections to that value.
     */
    public static synchronized int P2PTunnelAgentInitialize(int maxConnections) {
        if (initialized) {
            return IOTC_ER_ALREADY_INITIALIZED;
        }
        initialized = true;
        return 0;
    }

    /**
     * Opens a session to the device with this UID. The result is the session id, or an error
     * below 0 when the device is unknown or does not answer.
     */
    public static int P2PTunnelAgent_Connect(String uid, byte[] authData, int authDataLength, int[] errFromDevice) {
        // authData is never sent or checked and errFromDevice is never written, whereas the TUTK
        // agent passes the auth data to the device, which can refuse the connection and report its
        // code in that array.
        synchronized (P2PTunnelAPIs.class) {
            if (!initialized) {
                return IOTC_ER_NOT_INITIALIZED;
            }
        }
        DeviceTable.Device d = DeviceTable.get(uid);
        if (d == null) {
            return IOTC_ER_CAN_NOT_FIND_DEVICE;
        }
        if (!d.answers()) {
            return IOTC_ER_DEVICE_NOT_LISTENING;
        }
        synchronized (P2PTunnelAPIs.class) {
            sessions.put(nextSid, d);
            return nextSid++;
        }
    }

    /** A connection attempt here does not block for long, so there is nothing to stop. */
    public static int P2PTunnelAgent_Connect_Stop(String uid) {
        // Returns 0 without stopping anything; the TUTK call aborts a connect still in progress
        // for that UID.
        return 0;
    }

    public static synchronized int P2PTunnelAgent_PortMapping(int sid, int localPort, int remotePort) {
        DeviceTable.Device d = sessions.get(sid);
        if (d == null) {
            return IOTC_ER_INVALID_SID;
        }
        if (localPort <= 0 || localPort > 65535 || remotePort <= 0 || remotePort > 65535) {
            return TUNNEL_ER_INVALID_ARG;
        }
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), localPort));
        } catch (IOException e) {
            return TUNNEL_ER_BIND_LOCAL_SERVICE;
        }
        Mapping m = new Mapping(sid, server, d.host, remotePort);
        mappings.put(nextMapping, m);
        m.start();
        return nextMapping++;
    }

    public static int P2PTunnelAgent_StopPortMapping(int index) {
        Mapping m;
        synchronized (P2PTunnelAPIs.class) {
            m = mappings.remove(index);
        }
        if (m != null) {
            m.close();
        }
        return 0;
    }

    public static int P2PTunnel_Disconnect(int sid) {
        List<Mapping> closing = new ArrayList<>();
        synchronized (P2PTunnelAPIs.class) {
            if (sessions.remove(sid) == null) {
                return IOTC_ER_INVALID_SID;
            }
            for (Map.Entry<Integer, Mapping> e : new ArrayList<>(mappings.entrySet())) {
                if (e.getValue().sid == sid) {
                    closing.add(mappings.remove(e.getKey()));
                }
            }
        }
        for (Mapping m : closing) {
            m.close();
        }
        return 0;
    }

    public static int P2PTunnelAgentDeInitialize() {
        List<Integer> sids;
        synchronized (P2PTunnelAPIs.class) {
            sids = new ArrayList<>(sessions.keySet());
        }
        for (int sid : sids) {
            P2PTunnel_Disconnect(sid);
        }
        synchronized (P2PTunnelAPIs.class) {
            initialized = false;
        }
        return 0;
    }

    static synchronized DeviceTable.Device deviceOf(int sid) {
        return sessions.get(sid);
    }

    /** Accepts local connections and pipes each one to the device. */
    private static class Mapping extends Thread {
        final int sid;
        final ServerSocket server;
        final String host;
        final int port;
        final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());

        Mapping(int sid, ServerSocket server, String host, int port) {
            super("tunnel " + server.getLocalPort() + " -> " + host + ":" + port);
            setDaemon(true);
            this.sid = sid;
            this.server = server;
            this.host = host;
            this.port = port;
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try {
                    Socket local = server.accept();
                    sockets.add(local);
                    Socket remote = new Socket();
                    sockets.add(remote);
                    try {
                        remote.connect(new InetSocketAddress(host, port), 3000);
                    } catch (IOException e) {
                        local.close();
                        sockets.remove(local);
                        sockets.remove(remote);
                        continue;
                    }
                    AtomicInteger open = new AtomicInteger(2);
                    pipe(local, remote, open);
                    pipe(remote, local, open);
                } catch (IOException e) {
                    // The mapping was stopped.
                }
            }
        }

        /** Copies one direction; the second direction to end closes both sockets. */
        private void pipe(final Socket from, final Socket to, final AtomicInteger open) {
            Thread t = new Thread(getName() + " pipe") {
                @Override
                public void run() {
                    byte[] buffer = new byte[16384];
                    try {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        int n;
                        while ((n = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                    } catch (IOException e) {
                        // Either end closed.
                    }
                    try {
                        to.shutdownOutput();
                    } catch (IOException e) {
                        closeQuietly(to);
                    }
                    if (open.decrementAndGet() == 0) {
                        closeQuietly(from);
                        closeQuietly(to);
                        sockets.remove(from);
                        sockets.remove(to);
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }

        void close() {
            closeQuietly(server);
            synchronized (sockets) {
                for (Socket s : sockets) {
                    closeQuietly(s);
                }
            }
        }

        private static void closeQuietly(java.io.Closeable c) {
            try {
                c.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}

package stub;

import com.norbero.cloudsdk.RSNetWrap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Stand-in for the native RSNet library behind RSNetWrap (a Robolectric shadow of its native
 * methods). It connects over TCP to the address it is given, logs in and speaks the protocol of
 * the NVR stand-in (NvrServer), and calls the RSNetListener from its own thread, with the
 * arguments in the order Nvr reads them.
 */
@Implements(RSNetWrap.class)
public class ShadowRSNetWrap {

    private static final int NOT_CONNECTED = 0, CONNECTING = 1, CONNECTED = 2, ERROR = 3;
    /** Connection codes given to the listener. */
    private static final int CODE_CONNECTING = 100, CODE_CONNECTED = 101, CODE_WRONG_PORT = 105, CODE_LOST = 106;

    private volatile int status = NOT_CONNECTED;
    private volatile Socket socket;
    private DataOutputStream out;
    private int channels = -1;
    private String name, product, version;

    @Implementation
    protected ByteBuffer nativeConnectionStart(final String ip, final int port, final String username,
                                               final String password, final RSNetWrap.RSNetListener listener) {
        status = CONNECTING;
        Thread t = new Thread("RSNet " + ip + ":" + port) {
            @Override
            public void run() {
                connection(listener, CODE_CONNECTING);
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(ip, port), 5000);
                    socket = s;
                    out = new DataOutputStream(s.getOutputStream());
                    command("LOGIN " + username + " " + password);
                    read(new DataInputStream(s.getInputStream()), listener);
                } catch (IOException e) {
                    if (status != NOT_CONNECTED) {
                        // Nothing answers behind the port: a wrong port, or a link that dropped.
                        int code = status == CONNECTED ? CODE_LOST : CODE_WRONG_PORT;
                        status = ERROR;
                        connection(listener, code);
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return ByteBuffer.allocate(1);
    }

    /**
     * Connection codes are given while holding the listener's lock, so they wait for a caller that
     * is still setting up under it.
     */
    private static void connection(RSNetWrap.RSNetListener listener, int code) {
        synchronized (listener) {
            listener.connectionCB(code);
        }
    }

    private void read(DataInputStream in, RSNetWrap.RSNetListener listener) throws IOException {
        while (true) {
            char kind = (char) in.readByte();
            switch (kind) {
                case 'C': {
                    int code = in.readInt();
                    if (code == CODE_CONNECTED) {
                        channels = in.readInt();
                        name = in.readUTF();
                        product = in.readUTF();
                        version = in.readUTF();
                        status = CONNECTED;
                    } else {
                        status = ERROR;
                    }
                    connection(listener, code);
                    break;
                }
                case 'V':
                case 'A': {
                    int channel = in.readInt();
                    char type = (char) in.readByte();
                    long micros = in.readLong();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (kind == 'V') {
                        listener.videoCB(channel, data, type, micros);
                    } else {
                        listener.audioCB(channel, data);
                    }
                    break;
                }
                case 'M':
                    listener.queryRecByMonthCB(in.readInt(), in.readInt(), in.readInt());
                    break;
                case 'D': {
                    int[] v = new int[13];
                    for (int i = 0; i < v.length; i++) {
                        v[i] = in.readInt();
                    }
                    listener.queryRecByDayCB(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12]);
                    break;
                }
                default:
                    throw new IOException("Unknown message " + kind);
            }
        }
    }

    private synchronized boolean command(String command) {
        try {
            out.writeUTF(command);
            out.flush();
            return true;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    private boolean connected() {
        return status == CONNECTED;
    }

    @Implementation
    protected void nativeConnectionStop(ByteBuffer ctx) {
        status = NOT_CONNECTED;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // Closed.
            }
        }
    }

    @Implementation
    protected int nativeGetConnectionStatus(ByteBuffer ctx) {
        return status;
    }

    @Implementation
    protected int nativeGetDeviceChannels(ByteBuffer ctx) {
        return connected() ? channels : -1;
    }

    @Implementation
    protected String nativeGetDeviceVersion(ByteBuffer ctx) {
        return version;
    }

    @Implementation
    protected String nativeGetDeviceName(ByteBuffer ctx) {
        return name;
    }

    @Implementation
    protected String nativeGetProductName(ByteBuffer ctx) {
        return product;
    }

    @Implementation
    protected int nativeLivePlay(ByteBuffer ctx, int channel, int stream, boolean audio) {
        return connected() && command("LIVE " + channel + " " + stream + " " + (audio ? 1 : 0)) ? 0 : -1;
    }

    @Implementation
    protected int nativeLiveStop(ByteBuffer ctx, int channel) {
        return command("LIVESTOP " + channel) ? 0 : -1;
    }

    @Implementation
    protected ByteBuffer nativeQueryRecByMonth(ByteBuffer ctx, int channelMask, boolean continuous, boolean alarms, int year, int month) {
        command("QMONTH " + channelMask + " " + (continuous ? 1 : 0) + " " + (alarms ? 1 : 0) + " " + year + " " + month);
        return ByteBuffer.allocate(1);
    }

    @Implementation
    protected ByteBuffer nativeQueryRecByDay(ByteBuffer ctx, int channel, boolean continuous, boolean alarms, int year, int month, int day) {
        command("QDAY " + channel + " " + (continuous ? 1 : 0) + " " + (alarms ? 1 : 0) + " " + year + " " + month + " " + day);
        return ByteBuffer.allocate(1);
    }

    @Implementation
    protected int nativeRecPlay(ByteBuffer ctx, int channel, int stream, int year, int month, int day, int hour, int minute, int second) {
        return connected() && command("PLAY " + channel + " " + stream + " " + year + " " + month + " " + day + " "
                + hour + " " + minute + " " + second) ? 0 : -1;
    }

    @Implementation
    protected int nativeRecStop(ByteBuffer ctx, int channel) {
        return command("PLAYSTOP " + channel) ? 0 : -1;
    }

    @Implementation
    protected void nativeRecMove(ByteBuffer ctx, int channel, int year, int month, int day, int hour, int minute, int second) {
        command("MOVE " + channel + " " + year + " " + month + " " + day + " " + hour + " " + minute + " " + second);
    }

    @Implementation
    protected boolean nativePtz(ByteBuffer ctx, int channel, int stop, int direction) {
        return connected() && command("PTZ " + channel + " " + stop + " " + direction);
    }
}

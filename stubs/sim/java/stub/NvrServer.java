package stub;

import org.jcodec.common.VideoEncoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in NVR: a TCP service on the device's address that speaks the protocol of the RSNet
 * stand-in (ShadowRSNetWrap). The client sends commands as UTF strings ("LOGIN user password",
 * "LIVE ch stream audio", "LIVESTOP ch", "PLAY ch stream y m d h mi s", "PLAYSTOP ch",
 * "MOVE ch y m d h mi s", "QMONTH chmask cont alarms y m", "QDAY ch cont alarms y m d",
 * "PTZ ch stop dir"). The NVR answers with messages led by a kind byte:
 * 'C' connection code (101 adds channels, name, product, version), 'V'/'A' channel and frame
 * (type, microseconds, length, data), 'M' month (y, m, day mask), 'D' day entry (13 ints:
 * type and start and end date).
 */
public class NvrServer {

    private static final String[] STREAM_SIZES = {"640x352", "480x272", "320x176"};
    /** Recording type codes of the day query, as the recording types 1 continuous to 5 audio. */
    private static final String[] TYPES = {"", "continuous", "motion", "alarm", "pir", "audio"};

    final DeviceTable.Device device;
    private ServerSocket server;
    public String password;
    /** Pan and tilt of each channel's camera, a step for each move started. */
    public final Map<Integer, int[]> ptz = new HashMap<>();

    NvrServer(DeviceTable.Device device) {
        this.device = device;
        password = device.password;
    }

    /** The NVR as the device table describes it. */
    void restart() {
        password = device.password;
        synchronized (ptz) {
            ptz.clear();
        }
    }

    void start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(device.host, device.port));
        Thread t = new Thread("NVR " + device.uid) {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        new Session(server.accept()).start();
                    } catch (IOException e) {
                        // Stopped.
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private class Session extends Thread {
        private final Socket socket;
        private DataOutputStream out;
        private final Map<Integer, Streamer> streams = new HashMap<>();

        Session(Socket socket) {
            super("NVR session " + device.uid);
            setDaemon(true);
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    command(in.readUTF().split(" "));
                }
            } catch (IOException e) {
                // The client went away.
            } finally {
                for (Streamer s : streams.values()) {
                    s.interrupt();
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // Closed.
                }
            }
        }

        private void command(String[] c) throws IOException {
            int[] n = new int[c.length];
            for (int i = 1; i < c.length; i++) {
                n[i] = c[i].matches("-?\\d+") ? Integer.parseInt(c[i]) : 0;
            }
            switch (c[0]) {
                case "LOGIN":
                    synchronized (out) {
                        if (c.length > 2 && c[1].equals("admin") && c[2].equals(password)) {
                            out.writeByte('C');
                            out.writeInt(101);
                            out.writeInt(device.channels);
                            out.writeUTF(device.name);
                            out.writeUTF(device.model);
                            out.writeUTF(device.version);
                        } else {
                            out.writeByte('C');
                            out.writeInt(104);
                        }
                        out.flush();
                    }
                    break;
                case "LIVE":
                    play(n[1], n[2], -1, n[3] != 0);
                    break;
                case "PLAY":
                    play(n[1], n[2], utc(n[3], n[4], n[5], n[6], n[7], n[8]), true);
                    break;
                case "MOVE":
                    play(n[1], streams.containsKey(n[1]) ? streams.get(n[1]).stream : 2, utc(n[2], n[3], n[4], n[5], n[6], n[7]), true);
                    break;
                case "LIVESTOP":
                case "PLAYSTOP":
                    stopStream(n[1]);
                    break;
                case "QMONTH":
                    month(n[1], n[2] != 0, n[3] != 0, n[4], n[5]);
                    break;
                case "QDAY":
                    day(n[1], n[2] != 0, n[3] != 0, n[4], n[5], n[6]);
                    break;
                case "PTZ":
                    // Stop flag 0 starts a move; directions 1 up, 2 down, 3 left, 4 right.
                    if (n[2] == 0) {
                        synchronized (ptz) {
                            int[] at = ptz.get(n[1]);
                            if (at == null) {
                                ptz.put(n[1], at = new int[2]);
                            }
                            at[0] += n[3] == 4 ? 1 : n[3] == 3 ? -1 : 0;
                            at[1] += n[3] == 1 ? 1 : n[3] == 2 ? -1 : 0;
                        }
                    }
                    break;
            }
        }

        private boolean matches(DeviceTable.Recording r, boolean continuous, boolean alarms) {
            return r.type.equals("continuous") ? continuous : alarms;
        }

        private void month(int channelMask, boolean continuous, boolean alarms, int year, int month) {
            int mask = 0;
            for (DeviceTable.Recording r : device.recordings) {
                Calendar c = calendar(DeviceSimulator.startOf(r));
                if ((channelMask & 1 << r.channel) != 0 && matches(r, continuous, alarms)
                        && c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) + 1 == month) {
                    mask |= 1 << (c.get(Calendar.DAY_OF_MONTH) - 1);
                }
            }
            send('M', year, month, mask);
        }

        private void day(int channel, boolean continuous, boolean alarms, int year, int month, int day) {
            for (DeviceTable.Recording r : device.recordings) {
                long start = DeviceSimulator.startOf(r);
                Calendar s = calendar(start), e = calendar(start + r.seconds * 1000L);
                if (r.channel == channel && matches(r, continuous, alarms) && s.get(Calendar.YEAR) == year
                        && s.get(Calendar.MONTH) + 1 == month && s.get(Calendar.DAY_OF_MONTH) == day) {
                    send('D', java.util.Arrays.asList(TYPES).indexOf(r.type),
                            s.get(Calendar.YEAR), s.get(Calendar.MONTH) + 1, s.get(Calendar.DAY_OF_MONTH),
                            s.get(Calendar.HOUR_OF_DAY), s.get(Calendar.MINUTE), s.get(Calendar.SECOND),
                            e.get(Calendar.YEAR), e.get(Calendar.MONTH) + 1, e.get(Calendar.DAY_OF_MONTH),
                            e.get(Calendar.HOUR_OF_DAY), e.get(Calendar.MINUTE), e.get(Calendar.SECOND));
                }
            }
        }

        void send(char kind, int... values) {
            try {
                synchronized (out) {
                    out.writeByte(kind);
                    for (int v : values) {
                        out.writeInt(v);
                    }
                    out.flush();
                }
            } catch (IOException e) {
                // The client went away.
            }
        }

        private void play(int channel, int stream, long from, boolean audio) {
            stopStream(channel);
            if (channel < 0 || channel >= device.channels) {
                return;
            }
            long end = Long.MAX_VALUE;
            if (from >= 0) {
                DeviceTable.Recording r = DeviceSimulator.recordingAt(device, channel, from);
                if (r == null) {
                    return;
                }
                from = Math.max(from, DeviceSimulator.startOf(r));
                end = DeviceSimulator.startOf(r) + r.seconds * 1000L;
            }
            Streamer s = new Streamer(channel, stream, from, end, audio);
            streams.put(channel, s);
            s.start();
        }

        private void stopStream(int channel) {
            Streamer s = streams.remove(channel);
            if (s != null) {
                s.interrupt();
            }
        }

        private class Streamer extends Thread {
            final int channel, stream;
            final long from, end;
            final boolean audio;

            Streamer(int channel, int stream, long from, long end, boolean audio) {
                super("NVR stream " + device.uid + "[" + channel + "]");
                setDaemon(true);
                this.channel = channel;
                this.stream = stream;
                this.from = from;
                this.end = end;
                this.audio = audio;
            }

            private void frame(char kind, char type, long micros, byte[] data) throws IOException {
                out.writeByte(kind);
                out.writeInt(channel);
                out.writeByte(type);
                out.writeLong(micros);
                out.writeInt(data.length);
                out.write(data);
            }

            @Override
            public void run() {
                String[] size = STREAM_SIZES[Math.max(0, Math.min(2, stream))].split("x");
                VideoSource source = new VideoSource(device.uid, device.name, channel, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                try {
                    long started = System.currentTimeMillis();
                    for (long n = 0; !isInterrupted(); n++) {
                        long shown = (from >= 0 ? from : started) + n * 1000 / VideoSource.FPS;
                        if (shown >= end) {
                            break;
                        }
                        VideoEncoder.EncodedFrame f = source.frame(from >= 0 ? shown : System.currentTimeMillis());
                        byte[] data = new byte[f.getData().remaining()];
                        f.getData().get(data);
                        synchronized (out) {
                            frame('V', f.isKeyFrame() ? 'I' : 'P', shown * 1000, data);
                            if (audio) {
                                frame('A', (char) 0, shown * 1000, VideoSource.tone(n * 1600));
                            }
                            out.flush();
                        }
                        long wait = started + (n + 1) * 1000 / VideoSource.FPS - System.currentTimeMillis();
                        if (wait > 0) {
                            Thread.sleep(wait);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // Stopped, or the client went away.
                }
            }
        }
    }


    private static Calendar calendar(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        return c;
    }

    private static long utc(int y, int m, int d, int h, int mi, int s) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m - 1, d, h, mi, s);
        return c.getTimeInMillis();
    }
}

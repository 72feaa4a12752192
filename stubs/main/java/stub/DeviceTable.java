/*
 * Loads the device list once, on first use and under a lock. It reads the file named by the
 * stub.devices property (default stubs/data/devices.txt), one pipe-separated line per device,
 * skipping blank and '#' lines, into a map keyed by UID that keeps file order. Each device's
 * recordings come from ';'-separated items whose fields are split on '@' or '/'.
 */
package stub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in helper: the devices of the stand-in data file (stubs/data/devices.txt, or the file the
 * system property stub.devices names), shared by the TUTK stand-in and the device simulator.
 */
public class DeviceTable {

    /** One recording: channel, days before today, start second of the day, length, type. */
    public static class Recording {
        public int channel, daysAgo, start, seconds;
        public String type;
    }

    public static class Device {
        public String uid, type, password, name, model, version, host;
        public int firmware, channels, port;
        public boolean lan;
        public List<Recording> recordings = new ArrayList<>();

        public boolean isNvr() {
            return "nvr".equals(type);
        }

        /** True when something answers at the device's address. */
        public boolean answers() {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(host, port), 1000);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private static Map<String, Device> devices;

    public static synchronized Map<String, Device> devices() {
        if (devices == null) {
            devices = new LinkedHashMap<>();
            String file = System.getProperty("stub.devices", "stubs/data/devices.txt");
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        Device d = parse(line.split("\\|", -1));
                        devices.put(d.uid, d);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the device table " + file, e);
            }
        }
        return devices;
    }

    public static Device get(String uid) {
        return devices().get(uid);
    }

    private static Device parse(String[] f) {
        Device d = new Device();
        d.uid = f[0];
        d.type = f[1];
        d.password = f[2];
        d.name = f[3];
        d.model = f[4];
        d.version = f[5];
        d.firmware = Integer.parseInt(f[6]);
        d.channels = Integer.parseInt(f[7]);
        d.lan = f[8].equals("lan");
        d.host = f[9].split(":")[0];
        d.port = Integer.parseInt(f[9].split(":")[1]);
        for (String r : f[10].split(";")) {
            if (!r.isEmpty()) {
                String[] p = r.split("[@/]");
                String[] hms = p[2].split(":");
                Recording rec = new Recording();
                rec.channel = Integer.parseInt(p[0]);
                rec.daysAgo = Integer.parseInt(p[1]);
                rec.start = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
                rec.seconds = Integer.parseInt(p[3]);
                rec.type = p[4];
                d.recordings.add(rec);
            }
        }
        return d;
    }
}

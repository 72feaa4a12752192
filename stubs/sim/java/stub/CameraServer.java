/*
 * Serves one table device over HTTP at its host and port, and answers only Basic auth as admin
 * with the current password (401 otherwise). Settings, image, date and time, recording, mail slots
 * and counters live in this object; restart() sets them back to the table's password and firmware
 * plus fixed factory values. Every path is dispatched under the object's lock, and POSTed JSON is
 * merged in, skipping integer -1 values. The camera clock is real time plus clockOffset, which a
 * datetime POST sets. The stream path writes VideoSource frames with a tone as audio, paced to
 * VideoSource.FPS, either live or from a recording found through DeviceSimulator, until that
 * recording ends or writing fails.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jcodec.common.VideoEncoder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Stand-in camera: serves the camera's HTTP API (JSON bodies, user admin and the device password)
 * on the device's address, and keeps what is set until the simulator stops. Its video is a
 * VideoSource, with a u-law tone as audio.
 */
public class CameraServer {

    private static final String[] STREAM_SIZES = {"320x176", "480x272", "640x352"};

    final DeviceTable.Device device;
    private HttpServer server;

    public String password;
    public int firmware;
    public final JSONObject settings = new JSONObject();
    public final JSONObject image = new JSONObject();
    public final JSONObject dateTime = new JSONObject();
    /** Camera time minus real time, in milliseconds. */
    long clockOffset;
    public final JSONObject recording = new JSONObject();
    public final JSONObject[] email = new JSONObject[4];
    public int led = 1, reboots, formats, resets, sdTotal = 32000, sdFree = 20000;
    public int pan, tilt;
    /** The stream last asked for, 1 low to 3 high. */
    public volatile int lastStream;
    public boolean alarm;

    CameraServer(DeviceTable.Device device) {
        this.device = device;
        restart();
    }

    /** The camera as the device table describes it, with its factory settings. */
    synchronized void restart() {
        password = device.password;
        firmware = device.firmware;
        reboots = formats = resets = pan = tilt = 0;
        sdFree = 20000;
        alarm = false;
        try {
            reset();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The factory settings. */
    private void reset() throws JSONException {
        String[] names = {"quality", "orientation", "recType", "motionSensitivity", "wifiEnc", "wifiType", "wifiSelected",
                "soundAndVibration", "nightExposureStatus", "nightExposureValue", "gpout", "icr", "gpinIdle", "gpinEvent",
                "pirEvent", "audioEvent", "gpinRecordEnabled", "pirRecordEnabled", "audioRecordEnabled", "motionRecStream",
                "gpinRecStream", "pirRecStream", "audioRecStream", "preAlarm", "postAlarmMotion", "postAlarmGpin",
                "postAlarmPir", "postAlarmAudio"};
        int[] values = {2, 0, 2, 3, 3, 1, 0, 3, 0, 3, 0, 1, 0, 1, 1, 0, 1, 1, 0, 0, 0, 1, 1, 5, 10, 10, 20, 10};
        for (int i = 0; i < names.length; i++) {
            settings.put(names[i], values[i]);
        }
        settings.put("wifi", new JSONArray()
                .put(new JSONObject().put("ssid", "HomeNet").put("enc", 3).put("state", 1).put("signal", 80))
                .put(new JSONObject().put("ssid", "Neighbour").put("enc", 2).put("state", 0).put("signal", 35))
                .put(new JSONObject().put("ssid", "URM_" + device.uid).put("enc", 0).put("state", 0).put("signal", 99)));
        image.put("exposure", 5).put("nightExposure", 3).put("icrLed", 0).put("gpout", 0).put("maxGain", 2)
                .put("autoIris", 1).put("quality", 2);
        dateTime.put("sync", 1).put("dst", true).put("zone", 1)
                .put("dstStart", new JSONArray("[4,0,3,2]")).put("dstEnd", new JSONArray("[4,0,10,3]"));
        clockOffset = 0;
        String day = "000000001111111111000000";
        JSONArray week = new JSONArray();
        for (int d = 0; d < 7; d++) {
            week.put(day);
        }
        recording.put("storageMaxLength", 10)
                .put("schedulingType", new JSONArray("[0,0,0,0]"))
                .put("scheduling", new JSONArray().put(week).put(week).put(week).put(week));
        for (int i = 0; i < 4; i++) {
            email[i] = new JSONObject().put("enabled", i == 0).put("server", 1).put("postAlarm", 10).put("interval", 5)
                    .put("recipient", "owner@example.com").put("subject", "Alarm").put("body", "Alarm on " + device.name)
                    .put("attachment", true);
        }
        led = 1;
    }

    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(device.host, device.port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (JSONException | RuntimeException e) {
                    reply(exchange, 400, e.toString());
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange ex) throws IOException, JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) {
            reply(ex, 401, "");
            return;
        }
        String path = ex.getRequestURI().getPath().substring(1);
        String query = ex.getRequestURI().getQuery();
        boolean post = ex.getRequestMethod().equals("POST");
        byte[] raw = read(ex.getRequestBody());
        JSONObject body = post && !path.equals("firmware") && raw.length > 0 ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        synchronized (this) {
            switch (path) {
                case "info":
                    json(ex, new JSONObject().put("name", device.name).put("model", device.model).put("vendor", "Norbero")
                            .put("version", version()).put("firmware", firmware).put("ptz", true)
                            .put("sdTotal", sdTotal).put("sdFree", sdFree).put("alarm", alarm));
                    alarm = false;
                    return;
                case "settings":
                    if (post) {
                        merge(settings, body, "ssid", "wifiPassword");
                        if (body.has("ssid")) {
                            JSONArray wifi = settings.getJSONArray("wifi");
                            for (int i = 0; i < wifi.length(); i++) {
                                boolean chosen = wifi.getJSONObject(i).getString("ssid").equals(body.getString("ssid"));
                                wifi.getJSONObject(i).put("state", chosen ? 1 : 0);
                                if (chosen) settings.put("wifiSelected", i);
                            }
                        }
                    }
                    json(ex, settings);
                    return;
                case "image":
                    if (post) merge(image, body);
                    json(ex, image);
                    return;
                case "datetime":
                    if (post) {
                        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        c.clear();
                        c.set(body.getInt("year"), body.getInt("month") - 1, body.getInt("day"), body.getInt("hour"),
                                body.getInt("minute"), body.getInt("second"));
                        clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                        merge(dateTime, body, "year", "month", "day", "hour", "minute", "second");
                    }
                    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    now.setTimeInMillis(System.currentTimeMillis() + clockOffset);
                    JSONObject t = new JSONObject(dateTime.toString()).put("year", now.get(Calendar.YEAR))
                            .put("month", now.get(Calendar.MONTH) + 1).put("day", now.get(Calendar.DAY_OF_MONTH))
                            .put("hour", now.get(Calendar.HOUR_OF_DAY)).put("minute", now.get(Calendar.MINUTE))
                            .put("second", now.get(Calendar.SECOND));
                    json(ex, t);
                    return;
                case "reboot":
                    reboots++;
                    json(ex, new JSONObject());
                    return;
                case "reset":
                    resets++;
                    reset();
                    json(ex, new JSONObject());
                    return;
                case "format":
                    formats++;
                    sdFree = sdTotal;
                    json(ex, new JSONObject());
                    return;
                case "led":
                    if (post) led = body.getInt("led");
                    json(ex, new JSONObject().put("led", led));
                    return;
                case "recording":
                    if (post) setRecording(body);
                    json(ex, recording);
                    return;
                case "email":
                    int event = post ? body.getInt("event") : Integer.parseInt(query.replace("event=", ""));
                    if (post) merge(email[event], body, "event");
                    json(ex, new JSONObject(email[event].toString()).put("servers", new JSONArray()
                            .put(new JSONObject().put("id", 1).put("name", "smtp.example.com"))
                            .put(new JSONObject().put("id", 4).put("name", "mail.example.org"))));
                    return;
                case "password":
                    if (!body.getString("old").equals(password)) {
                        reply(ex, 403, "");
                        return;
                    }
                    password = body.getString("new");
                    json(ex, new JSONObject());
                    return;
                case "ptz":
                    String dir = body.getString("direction");
                    pan += dir.equals("RIGHT") ? 1 : dir.equals("LEFT") ? -1 : 0;
                    tilt += dir.equals("UP") ? 1 : dir.equals("DOWN") ? -1 : 0;
                    json(ex, new JSONObject().put("pan", pan).put("tilt", tilt));
                    return;
                case "firmware":
                    upgrade(ex, new String(raw, StandardCharsets.UTF_8));
                    return;
                case "recordings":
                    json(ex, recordings(query));
                    return;
                case "stream":
                    break;
                default:
                    reply(ex, 404, "");
                    return;
            }
        }
        stream(ex, query);
    }

    /** A setting as the camera holds it, -1 when it has none. */
    public synchronized int settingsValue(String name) {
        return settings.optInt(name, -1);
    }

    private String version() {
        return firmware / 100 + "." + firmware / 10 % 10 + "." + firmware % 10;
    }

    private void setRecording(JSONObject body) throws JSONException {
        if (body.has("storageMaxLength")) {
            recording.put("storageMaxLength", body.getInt("storageMaxLength"));
        }
        if (!body.has("event")) {
            return;
        }
        int slot = body.getInt("event");
        String[] events = {"Motion", "Gpin", "Pir", "Audio"};
        String[] streams = {"motionRecStream", "gpinRecStream", "pirRecStream", "audioRecStream"};
        if (body.has("preAlarm")) {
            settings.put("preAlarm", body.getInt("preAlarm"));
            settings.put("postAlarm" + events[slot], body.getInt("postAlarm"));
            settings.put(streams[slot], body.getInt("stream"));
        }
        if (body.has("schedulingType")) {
            recording.getJSONArray("schedulingType").put(slot, body.getInt("schedulingType"));
        }
        if (body.has("scheduling")) {
            recording.getJSONArray("scheduling").put(slot, body.getJSONArray("scheduling"));
        }
    }

    /** The firmware is a text "FW <number>"; the camera then runs that version. */
    private void upgrade(HttpExchange ex, String image) throws IOException, JSONException {
        if (!image.startsWith("FW ")) {
            reply(ex, 400, "Not a firmware");
            return;
        }
        firmware = Integer.parseInt(image.substring(3).trim());
        reboots++;
        json(ex, new JSONObject().put("firmware", firmware));
    }

    /** The recordings of one day: start and end in seconds since 1970, UTC, and type. */
    private JSONArray recordings(String query) throws JSONException {
        String[] ymd = query.replace("date=", "").split("-");
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        JSONArray list = new JSONArray();
        for (DeviceTable.Recording r : device.recordings) {
            long start = DeviceSimulator.startOf(r);
            if (start >= day.getTimeInMillis() && start < day.getTimeInMillis() + 86400000L) {
                list.put(new JSONObject().put("start", start / 1000).put("end", start / 1000 + r.seconds).put("type", r.type));
            }
        }
        return list;
    }

    /**
     * Live video, or a recording from the time given, as frames: kind 'V' or 'A', frame type,
     * microseconds, length, data.
     */
    private void stream(HttpExchange ex, String query) throws IOException {
        int stream = 3;
        long from = -1;
        for (String p : query != null ? query.split("&") : new String[0]) {
            if (p.startsWith("stream=")) stream = Integer.parseInt(p.substring(7));
            if (p.startsWith("from=")) from = Long.parseLong(p.substring(5)) * 1000;
        }
        long end = Long.MAX_VALUE;
        if (from >= 0) {
            DeviceTable.Recording r = DeviceSimulator.recordingAt(device, 0, from);
            if (r == null) {
                reply(ex, 404, "No recording");
                return;
            }
            from = Math.max(from, DeviceSimulator.startOf(r));
            end = DeviceSimulator.startOf(r) + r.seconds * 1000L;
        }
        lastStream = stream;
        String[] size = STREAM_SIZES[Math.max(0, Math.min(2, stream - 1))].split("x");
        VideoSource source = new VideoSource(device.uid, device.name, 0, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        ex.sendResponseHeaders(200, 0);
        DataOutputStream out = new DataOutputStream(ex.getResponseBody());
        try {
            long started = System.currentTimeMillis();
            for (long n = 0; ; n++) {
                long shown = (from >= 0 ? from : started) + n * 1000 / VideoSource.FPS;
                if (shown >= end) {
                    break;
                }
                VideoEncoder.EncodedFrame f = source.frame(from >= 0 ? shown : System.currentTimeMillis() + clockOffset);
                byte[] data = new byte[f.getData().remaining()];
                f.getData().get(data);
                DeviceSimulator.writeFrame(out, 'V', f.isKeyFrame() ? 'I' : 'P', shown * 1000, data);
                DeviceSimulator.writeFrame(out, 'A', (char) 0, shown * 1000, VideoSource.tone(n * 1600));
                out.flush();
                long wait = started + (n + 1) * 1000 / VideoSource.FPS - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The viewer went away.
        }
    }

    private static void merge(JSONObject into, JSONObject from, String... skip) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (!java.util.Arrays.asList(skip).contains(k) && !(from.get(k) instanceof Integer && from.getInt(k) == -1)) {
                into.put(k, from.get(k));
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            b.write(buffer, 0, n);
        }
        return b.toByteArray();
    }

    private static void json(HttpExchange ex, Object json) throws IOException {
        reply(ex, 200, json.toString());
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }
}

/*
 * Drives one camera over an HTTP API reached through a TUTK P2P tunnel. connect opens a session by
 * UID and maps a free local port from 9000 upward to port 80; login reads info and image values,
 * reaches READY and starts loading settings. Every request goes through open, exchange and
 * request, with Basic auth as admin and the device password; any status other than 200 throws
 * HttpException. Slow work runs on new threads and results for screens are posted to the main
 * looper. One Streamer at a time feeds video to FFWrap and audio to an AudioTrack, and while rec
 * is set it writes both to temporary files that MP4Recorder muxes.
 */
package com.norbero.cloudsdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import it.csp.recmp4.MP4Recorder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implementation of a CloudDevice for a camera. The camera is reached as an NVR is: the TUTK
 * tunnel connects by UID and maps a local port to the camera's HTTP port, then the camera is
 * driven over HTTP (user admin and the device password) with JSON bodies. Video and audio come
 * from the camera's stream as frames. A camera has one channel: channel arguments are ignored.
 * Results for screens (operation, info) are delivered on the main thread.
 */
public final class Camera implements CloudDevice {

    private static final String TAG = "Camera";
    private static final String USERNAME = "admin";
    private static final int HTTP_PORT = 80;
    private static final int TIMEOUT_MS = 10000;

    /** Offsets of the camera's time zones, in the camera's order. */
    private static final String[] TIME_ZONES = {"0:00", "+1:00", "+2:00", "+3:00", "+4:00", "+5:00",
            "+6:00", "+7:00", "+8:00", "+9:00", "+10:00", "+11:00", "+12:00", "-1:00", "-2:00", "-3:00",
            "-4:00", "-5:00", "-6:00", "-7:00", "-8:00", "-9:00", "-10:00", "-11:00", "-12:00"};

    /**
     * The BitronVideo cameras have a single stream.
     */
    private static boolean bView;

    /**
     * This is the instance itself, so blocks synchronized on it share one monitor with the
     * synchronized setState.
     */
    private final Camera camera = this;
    private String UID;
    private String password;
    private String name, description, position;
    private String model = "", vendor = "", version = "", ip = "";
    private int firmware;
    private boolean authorized, owner, invited, lan, onWebDb, appLite;
    private int notificationMode;
    /**
     * Volatile because the settings thread polls it while connect or login change it on other
     * threads.
     */
    private volatile State state;
    private int lastError;
    private boolean inAlarm, ptz;
    private ConnectionType connectionType;
    private StateChangeListener stateChangeListener;
    /**
     * A synchronized list; setState iterates over a copied array, so listeners can be added or
     * removed during a callback.
     */
    private List<DeviceListener> deviceListeners = Collections.synchronizedList(new ArrayList<DeviceListener>());

    /**
     * A value of -1 means no session or no port mapping; open refuses requests and exit skips
     * teardown while these are negative.
     */
    private int sid = -1;
    private int mappingIndex = -1;
    private int localPort;
    /**
     * Replaced by startGetSettings and read by screens polling from the main thread, hence
     * volatile.
     */
    private volatile Settings settings;

    /** Stream 3 is the highest, 1 the lowest. */
    private int stream;
    private int width, height, fps;
    private int exposure, nightExposure, icrLed, gpout, maxGain, autoIris, quality;

    private FFWrap ffwrap;
    private Streamer streamer;
    /**
     * A null value means live video; otherwise it is the UTC moment at which the next started
     * stream begins playback.
     */
    private Calendar recToPlay;
    private long recLastSeenFrame;
    private VideoFrameTimestampListener videoFrameTimestampListener;
    /**
     * The frame bytes counted since bpsWindow, a System.nanoTime mark, and the last computed rate.
     */
    private int bytes, bps;
    private long bpsWindow;

    private AudioTrack audioTrack;
    /**
     * Set from the UI thread and read on the stream thread; being volatile, setting it after the
     * files are opened makes them visible to that thread.
     */
    private volatile boolean rec;
    private boolean discardFrame, discardRecFrame;
    private File videoRecFile, audioRecFile;
    private FileOutputStream videoFos, audioFos;
    private long recFrames, recFirstTimestamp, recLastTimestamp;

    /**
     * Only carries the data of the cloud's device list; it does not connect.
     */
    public Camera(String uid, String pwd, String name, String description, String position, int defaultStream,
                  boolean authorized, boolean owner, boolean invited, boolean appLite, StateChangeListener cb) {
        init(uid, pwd, name, description, position, defaultStream, authorized, owner, invited, false, false, 0, appLite, cb);
        // Assigned directly rather than through setState, so no listener hears this first state.
        state = State.UNAUTHORIZED;
    }

    /**
     * Builds the camera and connects to it as soon as possible, when it is shared with this user
     * through the cloud, or on the LAN with a password.
     *
     * @param defaultStream 0 high, 1 medium, 2 low; -1 for the default (high)
     */
    public Camera(String uid, String pwd, State initial, String name, String description, String position,
                  int defaultStream, boolean authorized, boolean owner, boolean invited, boolean lan,
                  boolean onWebDb, int notificationMode, boolean appLite, StateChangeListener cb) {
        init(uid, pwd, name, description, position, defaultStream, authorized, owner, invited, lan, onWebDb,
                notificationMode, appLite, cb);
        // The given state is announced first; then the app-lite check can move it at once to ERROR
        // or UNAUTHORIZED, each as a separate notification.
        setState(initial);
        // Without app-lite the camera is put in ERROR and never connects; otherwise connect runs
        // on its own thread so the constructor returns at once.
        if (!appLite) {
            setState(State.ERROR);
        } else if (canConnect()) {
            new Thread("Camera " + uid) {
                @Override
                public void run() {
                    connect();
                }
            }.start();
        } else {
            setState(State.UNAUTHORIZED);
        }
    }

    private void init(String uid, String pwd, String name, String description, String position, int defaultStream,
                      boolean authorized, boolean owner, boolean invited, boolean lan, boolean onWebDb,
                      int notificationMode, boolean appLite, StateChangeListener cb) {
        UID = uid;
        password = pwd;
        this.name = name;
        this.description = description;
        this.position = position;
        // Maps the 0-based choice to stream numbers: -1 and 0 give 3, 1 gives 2, 2 gives 1, and
        // anything above 2 is clamped to 1.
        stream = defaultStream < 0 ? 3 : Math.max(1, 3 - defaultStream);
        this.authorized = authorized;
        this.owner = owner;
        this.invited = invited;
        this.lan = lan;
        this.onWebDb = onWebDb;
        this.notificationMode = notificationMode;
        this.appLite = appLite;
        stateChangeListener = cb;
    }

    public static void setBView(boolean bv) {
        bView = bv;
    }

    /**
     * The camera's time zones as offsets ("+1:00"), in the order of its zone indexes.
     */
    public static String[] getTimeZoneValues() {
        // A copy is returned, so callers cannot change the shared table.
        return TIME_ZONES.clone();
    }

    private boolean canConnect() {
        // Connecting is allowed for a cloud-authorized camera that is on the web db, or for a LAN
        // camera with a non-empty password.
        return (authorized && onWebDb) || (lan && password != null && !password.equals(""));
    }

    /**
     * Opens the tunnel and logs in. Ends in READY, WRONG_PASSWORD or ERROR.
     */
    private void connect() {
        // Holding the monitor for the whole tunnel setup means exit cannot reset sid or
        // mappingIndex partway through; startVideoStream and stopVideoStream wait too.
        synchronized (camera) {
            int ret = TUTKTunnelWrap.P2PTunnelAgentInitialize(300);
            // Only results 0 and -3 let the connection go on; any other code is kept in lastError
            // and the camera goes to ERROR.
            if (ret != 0 && ret != -3) {
                fail(ret);
                return;
            }
            sid = TUTKTunnelWrap.P2PTunnelAgentConnect(UID);
            if (sid < 0) {
                fail(sid);
                sid = -1;
                return;
            }
            St_SInfo info = new St_SInfo();
            IOTCAPIs.IOTC_Session_Check(sid, info);
            // Session modes 0, 1 and 2 become P2P, RELAY and LAN; any other mode is UNKNOWN.
            connectionType = info.Mode == 0 ? ConnectionType.P2P : info.Mode == 1 ? ConnectionType.RELAY
                    : info.Mode == 2 ? ConnectionType.LAN : ConnectionType.UNKNOWN;
            StringBuilder remote = new StringBuilder();
            // RemoteIP is a byte array padded with zeros; the characters before the first 0 form
            // the address text.
            for (int i = 0; i < info.RemoteIP.length && info.RemoteIP[i] != 0; i++) {
                remote.append((char) info.RemoteIP[i]);
            }
            ip = remote.toString();
            localPort = 9000;
            // Tries ports 9000, 9001 and so on while the mapping returns -30002, stopping after
            // 9099; any other result ends the loop at once.
            do {
                mappingIndex = TUTKTunnelWrap.P2PTunnelAgentPortMapping(sid, localPort, HTTP_PORT);
            } while (mappingIndex == -30002 && ++localPort < 9100);
            // On failure the session is closed and both ids are reset to -1, so exit and open see
            // no tunnel.
            if (mappingIndex < 0) {
                fail(mappingIndex);
                mappingIndex = -1;
                TUTKTunnelWrap.P2PTunnelAgentDisconnect(sid);
                sid = -1;
                return;
            }
        }
        // Login runs outside the monitor, so its HTTP waits do not hold up exit or the stream
        // calls.
        login();
    }

    /**
     * Reads the camera's information with the current password.
     */
    private void login() {
        try {
            // A missing key in either answer throws JSONException and leaves the camera in ERROR,
            // even though info may already have been stored.
            readInfo();
            JSONObject image = request("GET", "image", null);
            exposure = image.getInt("exposure");
            nightExposure = image.getInt("nightExposure");
            icrLed = image.getInt("icrLed");
            gpout = image.getInt("gpout");
            maxGain = image.getInt("maxGain");
            autoIris = image.getInt("autoIris");
            quality = image.getInt("quality");
            lastError = 0;
            setState(State.READY);
            startGetSettings();
        } catch (HttpException e) {
            lastError = e.code;
            // A 401 answer means the password was refused and gives WRONG_PASSWORD; any other
            // status gives ERROR, with the status kept as the error code.
            setState(e.code == 401 ? State.WRONG_PASSWORD : State.ERROR);
        } catch (IOException | JSONException e) {
            Log.w(TAG, UID + ": " + e);
            setState(State.ERROR);
        }
    }

    private void fail(int error) {
        lastError = error;
        setState(State.ERROR);
    }

    private JSONObject readInfo() throws IOException, JSONException {
        JSONObject info = request("GET", "info", null);
        model = info.getString("model");
        vendor = info.getString("vendor");
        version = info.getString("version");
        firmware = info.getInt("firmware");
        ptz = info.getBoolean("ptz");
        // The alarm flag is ORed in, so once set it stays set across reads until removeAlarm
        // clears it.
        inAlarm |= info.getBoolean("alarm");
        return info;
    }

    /** An HTTP status other than 200 from the camera. */
    private static class HttpException extends IOException {
        final int code;

        HttpException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private HttpURLConnection open(String method, String path) throws IOException {
        // Without a port mapping, before connect or after exit, every request fails at once with
        // an IOException.
        if (mappingIndex < 0) {
            throw new IOException("Not connected");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + localPort + "/" + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // A null password is sent as empty, so the credentials become "admin:" and are
        // Base64-encoded into the Basic header without line breaks.
        String auth = USERNAME + ":" + (password != null ? password : "");
        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return conn;
    }

    /**
     * Sends a request and reads the JSON answer ({} when the camera sends none).
     */
    private JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
        String text = new String(exchange(method, path, body), StandardCharsets.UTF_8).trim();
        // The answer is trimmed, and an empty one becomes {}, so a POST answered with no body
        // still counts as success.
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private byte[] get(String path) throws IOException {
        return exchange("GET", path, null);
    }

    /** Sends a request and returns the answer's body; a status other than 200 throws. */
    private byte[] exchange(String method, String path, JSONObject body) throws IOException {
        HttpURLConnection conn = open(method, path);
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // The body's length is known, so it is streamed with a fixed Content-Length rather
                // than buffered or chunked.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            // A non-200 status throws before any body is read, and the finally block still closes
            // the connection.
            if (conn.getResponseCode() != 200) {
                throw new HttpException(conn.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /** A request whose answer only tells success. */
    private boolean send(String method, String path, JSONObject body) {
        // Every IO or JSON failure, an HttpException included, is logged and becomes false;
        // callers cannot tell the causes apart.
        try {
            request(method, path, body);
            return true;
        } catch (IOException | JSONException e) {
            Log.w(TAG, UID + " " + path + ": " + e);
            return false;
        }
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            // Arguments go in key-value pairs, so json("led", 1) gives {"led":1}; a key that is
            // not a String throws ClassCastException, and an odd count runs past the array's end.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // JSONObject.put throws for a non-finite number; that is rethrown unchecked, as it is
            // a bad argument rather than an IO failure.
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void background(String name, Runnable r) {
        new Thread(r, name).start();
    }

    /** Runs a request in the background and reports its result to the listener on the main thread. */
    private void operation(final String path, final JSONObject body, final Runnable onSuccess, final DeviceOperationListener listener) {
        background("Camera " + path, new Runnable() {
            @Override
            public void run() {
                // The request runs on the worker thread, and onSuccess runs there too, before the
                // listener is told on the main thread, so callers see updated local state.
                final boolean ok = send("POST", path, body);
                if (ok && onSuccess != null) {
                    onSuccess.run();
                }
                if (listener != null) {
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                listener.onSuccess();
                            } else {
                                listener.onError();
                            }
                        }
                    });
                }
            }
        });
    }

    /* ----- Identity and state ----- */

    @Override
    public String getDeviceType() {
        return "tlc";
    }

    @Override
    public String getUID() {
        return UID;
    }

    /**
     * @return the name if set, otherwise the UID
     */
    @Override
    public String getName() {
        // A null or empty name falls back to the UID, so lists never show a blank label.
        return name != null && !name.equals("") ? name : UID;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getPosition() {
        return position;
    }

    @Override
    public void setPosition(String position) {
        this.position = position;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public String getMode() {
        if (connectionType == null) {
            // Before any connection the type is null, which reads as "ND", the same as UNKNOWN.
            return "ND";
        }
        switch (connectionType) {
            case P2P:
                return "P2P";
            case RELAY:
                return "Relay";
            case LAN:
                return "Lan";
            default:
                return "ND";
        }
    }

    @Override
    public int getConnectedPeers() {
        return 0;
    }

    @Override
    public int getErrorCode() {
        return lastError;
    }

    @Override
    public String getAcl() {
        return null;
    }

    /**
     * A LAN camera that is not on the web db is always the user's.
     */
    @Override
    public boolean isMine() {
        // Ownership is implied for a LAN camera that is not on the web db; otherwise the owner
        // flag decides.
        return (isLan() && !isOnWebDb()) || owner;
    }

    @Override
    public void setMine(boolean mine) {
        owner = mine;
    }

    @Override
    public boolean isAuthorized() {
        return authorized;
    }

    @Override
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    @Override
    public boolean isInvited() {
        return invited;
    }

    @Override
    public boolean isLan() {
        return lan;
    }

    @Override
    public void setLan(boolean lan) {
        this.lan = lan;
    }

    @Override
    public boolean isOnWebDb() {
        return onWebDb;
    }

    @Override
    public void setOnWebDb(boolean onWebDb) {
        this.onWebDb = onWebDb;
    }

    @Override
    public boolean isInAppLite() {
        return appLite;
    }

    @Override
    public void setInAppLite(boolean appLite) {
        this.appLite = appLite;
    }

    @Override
    public int getPort() {
        return HTTP_PORT;
    }

    /** The camera's port is fixed. */
    @Override
    public void setPort(int port) {
    }

    @Override
    public int getChannels() {
        return 1;
    }

    @Override
    public void setDeleted() {
        setState(State.DELETED);
    }

    private synchronized void setState(State s) {
        // While DISCONNECTING only DISCONNECTED is taken, as for an Nvr.
        if (state != State.DISCONNECTING || s == State.DISCONNECTED) {
            State old = state;
            state = s;
            // Listeners hear only real changes, so setting READY twice notifies once.
            if (s != old) {
                if (stateChangeListener != null) {
                    stateChangeListener.onStateChanged(this, s);
                }
                // Camera listeners are always told channel -1, since the camera has a single
                // channel.
                for (DeviceListener l : deviceListeners.toArray(new DeviceListener[0])) {
                    l.onStateChanged(this, -1, s);
                }
            }
        }
    }

    @Override
    public boolean addDeviceListener(DeviceListener listener) {
        // Null is refused with false; the same listener can be added twice and is then notified
        // twice.
        return listener != null && deviceListeners.add(listener);
    }

    @Override
    public boolean removeDeviceListener(DeviceListener listener) {
        return listener != null && deviceListeners.remove(listener);
    }

    @Override
    public void removeAllDeviceListeners() {
        deviceListeners.clear();
    }

    @Override
    public void setStateChangeListener(StateChangeListener listener) {
        stateChangeListener = listener;
    }

    /* ----- Connection ----- */

    /**
     * Reconnects in the background. Without the app's permission the camera goes to ERROR.
     */
    @Override
    public void reload() {
        // The same app-lite rule as the constructor: without it the camera goes to ERROR and does
        // not reconnect.
        if (!isInAppLite()) {
            setState(State.ERROR);
            return;
        }
        setState(State.LOADING);
        background("Camera reload " + UID, new Runnable() {
            @Override
            public void run() {
                reloadSync();
            }
        });
    }

    /**
     * Reconnects and returns when the camera is READY or has failed.
     */
    public void reloadSync() {
        // The old stream and tunnel are torn down first, so connect always starts from sid -1 and
        // a fresh port mapping.
        exit();
        setState(State.LOADING);
        if (canConnect()) {
            connect();
        } else {
            setState(State.UNAUTHORIZED);
        }
    }

    /**
     * Logs in again, with the current password, on the open tunnel; reloads without one.
     */
    @Override
    public void miniReload() {
        // With no mapping there is no tunnel to log in over, so the full reload runs instead.
        if (mappingIndex < 0) {
            reload();
            return;
        }
        setState(State.LOADING);
        background("Camera login " + UID, new Runnable() {
            @Override
            public void run() {
                login();
            }
        });
    }

    /**
     * Stops what the camera is streaming, recording or playing.
     */
    @Override
    public void stop() {
        // A running recording is discarded rather than saved, then audio stops, then the current
        // decoder's stream.
        if (rec) {
            cancelRecording();
        }
        stopAudio();
        if (ffwrap != null) {
            stopVideoStream(ffwrap, 0);
        }
    }

    /**
     * Closes the streams and the tunnel.
     */
    @Override
    public void exit() {
        // Called before the monitor is taken, then the stream is closed, and only then are the
        // mapping and session released under the monitor.
        TUTKTunnelWrap.P2PTunnelAgentStopConnect(UID);
        Streamer s = streamer;
        if (s != null) {
            s.close();
        }
        synchronized (camera) {
            if (mappingIndex >= 0) {
                TUTKTunnelWrap.P2PTunnelAgentStopPortMapping(mappingIndex);
                mappingIndex = -1;
            }
            if (sid >= 0) {
                TUTKTunnelWrap.P2PTunnelAgentDisconnect(sid);
                sid = -1;
            }
        }
    }

    /**
     * Always ends in DISCONNECTED.
     */
    @Override
    public void disconnect() {
        // While DISCONNECTING, setState ignores every state but DISCONNECTED, so failures raised
        // during stop and exit cannot replace it.
        setState(State.DISCONNECTING);
        stop();
        exit();
        setState(State.DISCONNECTED);
    }

    /* ----- Information and settings ----- */

    /**
     * Reports UID, name, description, position, model, vendor, version, SD total and free space,
     * on the main thread; what the camera does not answer is left as known.
     */
    @Override
    public void getDevInfo(final DeviceInfoListener listener) {
        background("Camera info " + UID, new Runnable() {
            @Override
            public void run() {
                // Space defaults to 0 when the read fails, and the other fields keep their last
                // known values.
                int total = 0, free = 0;
                try {
                    JSONObject info = readInfo();
                    total = info.getInt("sdTotal");
                    free = info.getInt("sdFree");
                } catch (IOException | JSONException e) {
                    Log.w(TAG, UID + " info: " + e);
                }
                final int t = total, f = free;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // Fields are read when this runs on the main thread, so it reports what
                        // readInfo stored just before.
                        listener.onInfoReady(UID, name, description, position, model, vendor, version, t, f);
                    }
                });
            }
        });
    }

    /**
     * The firmware version number read from the camera now, 0 when unknown.
     */
    public int getFirmware() {
        try {
            // Fetches the info on the calling thread; on failure the last stored firmware is
            // returned, 0 if it was never read.
            readInfo();
        } catch (IOException | JSONException e) {
            Log.w(TAG, UID + " firmware: " + e);
        }
        return firmware;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    public void destroySettings() {
        settings = null;
    }

    /**
     * Loads the settings in the background, once the camera is connected: getSettings() is ready,
     * or in error, when done.
     */
    public void startGetSettings() {
        // The new, not-ready object replaces the old one at once, so getSettings() reports loading
        // until the thread finishes.
        final Settings s = new Settings();
        settings = s;
        background("Camera settings " + UID, new Runnable() {
            @Override
            public void run() {
                try {
                    // A camera still connecting is waited for.
                    for (int i = 0; i < 300 && state == State.LOADING; i++) {
                        Thread.sleep(100);
                    }
                    // Reached after at most 300 sleeps of 100 ms, about 30 s, even if the camera
                    // is still LOADING; the request then fails unless a mapping exists.
                    JSONObject json = request("GET", "settings", null);
                    // Every public int field of Settings whose name is a key in the answer is
                    // filled; fields of other types, and keys not in the answer, stay at their
                    // defaults.
                    for (Field field : Settings.class.getFields()) {
                        if (field.getType() == int.class && json.has(field.getName())) {
                            field.setInt(s, json.getInt(field.getName()));
                        }
                    }
                    // The wifi array is required: without it JSONException marks the whole load as
                    // failed, although int fields already set keep their values.
                    JSONArray wifi = json.getJSONArray("wifi");
                    s.wifiSsidStrings = new String[wifi.length()];
                    s.wifiSsidEnc = new int[wifi.length()];
                    s.wifiSsidState = new int[wifi.length()];
                    s.wifiSsidSignal = new int[wifi.length()];
                    for (int i = 0; i < wifi.length(); i++) {
                        JSONObject n = wifi.getJSONObject(i);
                        s.wifiSsidStrings[i] = n.getString("ssid");
                        s.wifiSsidEnc[i] = n.getInt("enc");
                        s.wifiSsidState[i] = n.getInt("state");
                        s.wifiSsidSignal[i] = n.getInt("signal");
                    }
                    // A negative soundAndVibration keeps the mode already known, so a camera that
                    // does not report it does not overwrite it.
                    notificationMode = s.soundAndVibration >= 0 ? s.soundAndVibration : notificationMode;
                } catch (IOException | JSONException | IllegalAccessException | InterruptedException e) {
                    Log.w(TAG, UID + " settings: " + e);
                    s.error = true;
                }
                // Ready is set on both paths, after error, so a poller that sees ready can trust
                // the error flag.
                s.ready = true;
            }
        });
    }

    /**
     * Saves the general settings, leaving night exposure, ICR and gpout as they are. A null SSID
     * leaves the Wi-Fi unchanged.
     */
    public void setSettings(int quality, int orientation, int recType, int motionSensitivity, String ssid,
                            String wifiPassword, int wifiEnc, int wifiType, DeviceOperationListener listener) {
        Settings s = settings;
        // With no settings loaded, the four extra values are sent as -1, which the camera leaves
        // unchanged.
        setSettings(quality, orientation, recType, motionSensitivity, ssid, wifiPassword, wifiEnc, wifiType,
                s != null ? s.nightExposureStatus : -1, s != null ? s.nightExposureValue : -1,
                s != null ? s.icr : -1, s != null ? s.gpout : -1, listener);
    }

    /**
     * Saves the settings; values of -1 are left unchanged, and so is the Wi-Fi for a null SSID.
     */
    public void setSettings(final int quality, final int orientation, final int recType, final int motionSensitivity,
                            String ssid, String wifiPassword, final int wifiEnc, final int wifiType,
                            final int nightExposureStatus, final int nightExposureValue, final int icr, final int gpout,
                            DeviceOperationListener listener) {
        // All values are sent, -1 included; only the Wi-Fi keys depend on ssid.
        JSONObject body = json("quality", quality, "orientation", orientation, "recType", recType,
                "motionSensitivity", motionSensitivity, "nightExposureStatus", nightExposureStatus,
                "nightExposureValue", nightExposureValue, "icr", icr, "gpout", gpout);
        if (ssid != null) {
            try {
                body.put("ssid", ssid).put("wifiPassword", wifiPassword).put("wifiEnc", wifiEnc).put("wifiType", wifiType);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        operation("settings", body, new Runnable() {
            @Override
            public void run() {
                Settings s = settings;
                if (s != null) {
                    // Only non-negative values update the cached settings, matching what the
                    // camera leaves unchanged.
                    if (quality >= 0) s.quality = quality;
                    if (orientation >= 0) s.orientation = orientation;
                    if (recType >= 0) s.recType = recType;
                    if (motionSensitivity >= 0) s.motionSensitivity = motionSensitivity;
                }
            }
        }, listener);
    }

    public int getNotificationMode() {
        return notificationMode;
    }

    /**
     * Keeps the mode and sends it to the camera in the background.
     */
    public void setNotificationMode(int mode) {
        notificationMode = mode;
        Settings s = settings;
        if (s != null) {
            s.soundAndVibration = mode;
        }
        // No listener is passed: a failed send is only logged, while the local mode has already
        // changed.
        operation("settings", json("soundAndVibration", mode), null, null);
    }

    @Override
    public void changePassword(String oldPass, final String newPass, DeviceOperationListener listener) {
        operation("password", json("old", oldPass, "new", newPass), new Runnable() {
            @Override
            public void run() {
                // The password is replaced locally only after the camera accepts it, and every
                // later request authenticates with the new one.
                password = newPass;
            }
        }, listener);
    }

    public DateTimeCam getDateTime() {
        try {
            JSONObject t = request("GET", "datetime", null);
            // Each DST array holds week, day, month and hour at indexes 0 to 3, in the same order
            // setDateTime writes them.
            JSONArray start = t.getJSONArray("dstStart"), end = t.getJSONArray("dstEnd");
            return new DateTimeCam(t.getInt("sync"), t.getInt("year"), t.getInt("month"), t.getInt("day"),
                    t.getInt("hour"), t.getInt("minute"), t.getInt("second"), t.getBoolean("dst"), t.getInt("zone"),
                    start.getInt(0), start.getInt(1), start.getInt(2), start.getInt(3),
                    end.getInt(0), end.getInt(1), end.getInt(2), end.getInt(3));
        } catch (IOException | JSONException e) {
            Log.w(TAG, UID + " date: " + e);
            return null;
        }
    }

    public boolean setDateTime(DateTimeCam t) {
        int[] f = t.getFields();
        // The fields run from year at index 0 to second at index 5; the DST arrays are built in
        // the order getDateTime reads them.
        return send("POST", "datetime", json("sync", t.getSyncType(), "year", f[0], "month", f[1], "day", f[2],
                "hour", f[3], "minute", f[4], "second", f[5], "dst", t.isDSTenabled(), "zone", t.getTimeZoneIndex(),
                "dstStart", new JSONArray().put(t.getDstStartWeek()).put(t.getDstStartDay()).put(t.getDstStartMonth()).put(t.getDstStartHour()),
                "dstEnd", new JSONArray().put(t.getDstEndWeek()).put(t.getDstEndDay()).put(t.getDstEndMonth()).put(t.getDstEndHour())));
    }

    public boolean reboot() {
        return send("POST", "reboot", new JSONObject());
    }

    public boolean factoryReset() {
        return send("POST", "reset", new JSONObject());
    }

    public void format(DeviceOperationListener listener) {
        operation("format", new JSONObject(), null, listener);
    }

    /**
     * @return 1 on, 0 off, -1 when it cannot be read
     */
    public int getPowerLED() {
        try {
            return request("GET", "led", null).getInt("led");
        } catch (IOException | JSONException e) {
            return -1;
        }
    }

    public boolean setPowerLED(int led) {
        return send("POST", "led", json("led", led));
    }

    /* ----- Recording on the camera ----- */

    /** The event slot of a recording type: 1 and 2 use motion (0), 3 alarm input, 4 PIR, 5 audio. */
    private static int slotOf(int recType) {
        // Types 1 and 2 give slot 0, type 3 gives 1, type 4 gives 2 and type 5 gives 3.
        return recType <= 2 ? 0 : recType - 2;
    }

    /**
     * Each getter below makes its own request for the whole recording configuration.
     */
    private JSONObject recording() throws IOException, JSONException {
        return request("GET", "recording", null);
    }

    /**
     * @return the longest recording, in minutes; 0 or less when it cannot be read
     */
    public int getStorageMaxLength() {
        try {
            // Any failure, including a missing key, gives -1, so callers test for 0 or less.
            return recording().getInt("storageMaxLength");
        } catch (IOException | JSONException e) {
            return -1;
        }
    }

    /**
     * @param slot 0 motion, 1 alarm input, 2 PIR, 3 audio
     */
    public int getSchedulingType(int slot) {
        try {
            // A slot past the end of the array throws JSONException and gives -1, like a failed
            // request.
            return recording().getJSONArray("schedulingType").getInt(slot);
        } catch (IOException | JSONException e) {
            return -1;
        }
    }

    /**
     * @param slot 0 motion, 1 alarm input, 2 PIR, 3 audio
     * @return one string of 24 hourly '0'/'1' per day, Monday first; null when it cannot be read
     */
    public String[] getScheduling(int slot) {
        try {
            JSONArray days = recording().getJSONArray("scheduling").getJSONArray(slot);
            String[] markers = new String[days.length()];
            for (int i = 0; i < markers.length; i++) {
                markers[i] = days.getString(i);
            }
            return markers;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * @param recType the recording type, 1 continuous to 5 audio
     */
    public boolean setPrePostStreamRec(int recType, int preAlarm, int postAlarm, int stream) {
        return send("POST", "recording", json("event", slotOf(recType), "preAlarm", preAlarm, "postAlarm", postAlarm, "stream", stream));
    }

    public boolean setStorageMaxLength(int minutes) {
        return send("POST", "recording", json("storageMaxLength", minutes));
    }

    /**
     * @param recType the recording type, 1 continuous to 5 audio
     */
    public boolean setSchedulingType(int recType, int schedulingType) {
        return send("POST", "recording", json("event", slotOf(recType), "schedulingType", schedulingType));
    }

    /**
     * @param recType the recording type, 1 continuous to 5 audio
     */
    public boolean setScheduling(int recType, String[] markers) {
        JSONArray days = new JSONArray();
        // A null array is sent as an empty schedule rather than omitted.
        for (String day : markers != null ? markers : new String[0]) {
            days.put(day);
        }
        return send("POST", "recording", json("event", slotOf(recType), "scheduling", days));
    }

    /**
     * @param eventType 0 motion, 1 alarm input, 2 PIR, 3 audio
     */
    public EventEmailSettings getEventEmailSettings(int eventType) {
        try {
            JSONObject e = request("GET", "email?event=" + eventType, null);
            JSONArray list = e.getJSONArray("servers");
            EventServer[] servers = new EventServer[list.length()];
            for (int i = 0; i < servers.length; i++) {
                // Each server is kept with its id, not its position, so the id goes back to
                // setEventEmailSettings.
                servers[i] = new EventServer(list.getJSONObject(i).getInt("id"), list.getJSONObject(i).getString("name"));
            }
            return new EventEmailSettings(e.getBoolean("enabled"), servers, e.getInt("server"), e.getInt("postAlarm"),
                    e.getInt("interval"), e.getString("recipient"), e.getString("subject"), e.getString("body"),
                    e.getBoolean("attachment"));
        } catch (IOException | JSONException e) {
            Log.w(TAG, UID + " e-mail: " + e);
            return null;
        }
    }

    /**
     * @param server the server's id, as EventServer.getIndex() gives it
     */
    public boolean setEventEmailSettings(int eventType, boolean enabled, int server, int postAlarm, int interval,
                                         String recipient, String subject, String body, boolean attachment) {
        return send("POST", "email", json("event", eventType, "enabled", enabled, "server", server, "postAlarm", postAlarm,
                "interval", interval, "recipient", recipient, "subject", subject, "body", body, "attachment", attachment));
    }

    /** A recording on the camera: start and end in seconds since 1970 (UTC), and type. */
    public static class Recording {
        public long start, end;
        /** continuous, motion, alarm, pir or audio. */
        public String type;
    }

    /**
     * The camera's recordings of a day (UTC).
     *
     * @return null when they cannot be read
     */
    public Recording[] getRecordings(int year, int month, int day) {
        try {
            // The answer is a bare JSON array; the date is zero-padded, so month 3, day 5 are sent
            // as 03 and 05.
            JSONArray list = new JSONArray(new String(get(String.format(Locale.US, "recordings?date=%04d-%02d-%02d",
                    year, month, day)), StandardCharsets.UTF_8));
            Recording[] recordings = new Recording[list.length()];
            for (int i = 0; i < recordings.length; i++) {
                JSONObject r = list.getJSONObject(i);
                recordings[i] = new Recording();
                recordings[i].start = r.getLong("start");
                recordings[i].end = r.getLong("end");
                recordings[i].type = r.getString("type");
            }
            return recordings;
        } catch (IOException | JSONException e) {
            Log.w(TAG, UID + " recordings: " + e);
            return null;
        }
    }

    /* ----- Image ----- */

    private void setImage(String key, int value) {
        // Fire and forget: each setter below stores its value locally first, and a failed send is
        // only logged, leaving the local value different from the camera's.
        operation("image", json(key, value), null, null);
    }

    @Override
    public int getExposure() {
        return exposure;
    }

    @Override
    public void setExposure(int exposure) {
        this.exposure = exposure;
        setImage("exposure", exposure);
    }

    @Override
    public int getNightExposure() {
        return nightExposure;
    }

    @Override
    public void setNightExposure(int nightExposure) {
        this.nightExposure = nightExposure;
        setImage("nightExposure", nightExposure);
    }

    @Override
    public int getIcrLed() {
        return icrLed;
    }

    @Override
    public void setIcrLed(int icrLed) {
        this.icrLed = icrLed;
        setImage("icrLed", icrLed);
    }

    @Override
    public int getGpout() {
        return gpout;
    }

    @Override
    public void setGpout(int gpout) {
        this.gpout = gpout;
        setImage("gpout", gpout);
    }

    @Override
    public int getMaxGain() {
        return maxGain;
    }

    @Override
    public void setMaxGain(int maxGain) {
        this.maxGain = maxGain;
        setImage("maxGain", maxGain);
    }

    @Override
    public int getAutoIris() {
        return autoIris;
    }

    @Override
    public void setAutoIris(int autoIris) {
        this.autoIris = autoIris;
        setImage("autoIris", autoIris);
    }

    @Override
    public int getQuality() {
        return quality;
    }

    @Override
    public void setQuality(int quality) {
        this.quality = quality;
        setImage("quality", quality);
    }

    /* ----- PTZ and alarms ----- */

    @Override
    public boolean isPtz(int channel) {
        return ptz;
    }

    /**
     * Moves the camera one step; only the owner can.
     */
    @Override
    public void ptzCommand(int channel, PtzDirection direction) {
        // For a non-owner the command is dropped without any report.
        if (isMine()) {
            operation("ptz", json("direction", direction.name()), null, null);
        }
    }

    @Override
    public boolean isInAlarm() {
        return inAlarm;
    }

    @Override
    public boolean testAlarm() {
        // The latched flag is returned without asking the camera.
        return inAlarm;
    }

    @Override
    public void removeAlarm() {
        inAlarm = false;
    }

    /* ----- Video and audio ----- */

    /**
     * @return 3 high, 2 medium, 1 low
     */
    @Override
    public int getStream(int channel) {
        // With bView set the stream reads 0 whatever was chosen, and that value also goes into the
        // stream path.
        return bView ? 0 : stream;
    }

    /**
     * Takes effect at the next start of the video; the listener is called at once.
     */
    @Override
    public void changeStream(int channel, int newStream, ChangeStreamListener listener) {
        if (!bView) {
            // Clamped to 1 to 3, so 5 becomes 3 and 0 becomes 1; with bView the stream is left
            // alone, but the listener is still called.
            stream = Math.max(1, Math.min(3, newStream));
        }
        if (listener != null) {
            listener.onStreamChanged();
        }
    }

    @Override
    public int getWidth(int channel) {
        return width;
    }

    @Override
    public int getHeight(int channel) {
        return height;
    }

    @Override
    public void setWidth(int channel, int width) {
        this.width = width;
    }

    @Override
    public void setHeight(int channel, int height) {
        this.height = height;
    }

    @Override
    public int getFps() {
        return fps;
    }

    @Override
    public void setFps(int fps) {
        this.fps = fps;
    }

    /**
     * @return bytes per second of video and audio over the last seconds
     */
    @Override
    public int getBps() {
        return bps;
    }

    @Override
    public void prepareVideoPlayback(int year, int month, int day, int hour, int minute, int second) {
        // Calendar months start at 0, hence month - 1; clear() also zeroes the milliseconds, so
        // the start is whole seconds in UTC.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        recToPlay = c;
    }

    @Override
    public long getRecLastSeenFrame() {
        return recLastSeenFrame;
    }

    @Override
    public void setRecLastSeenFrame(long seconds) {
        recLastSeenFrame = seconds;
    }

    /**
     * Stops a recording being played; startVideoStream goes on from the last frame seen.
     */
    @Override
    public void pauseVideoRec() {
        if (recToPlay != null && ffwrap != null) {
            // The position is saved before stopVideoStream clears recToPlay, then rebuilt from
            // those seconds, so the next start resumes there.
            long resume = recLastSeenFrame;
            stopVideoStream(ffwrap, 0);
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(resume * 1000);
            recToPlay = c;
        }
    }

    @Override
    public void setVideoFrameTimestampListener(VideoFrameTimestampListener listener) {
        videoFrameTimestampListener = listener;
    }

    /**
     * Starts the live stream, or the recording set with prepareVideoPlayback, into the decoder.
     * Only one stream at a time: a second start returns false.
     */
    @Override
    public boolean startVideoStream(FFWrap ctx, int channel) {
        synchronized (camera) {
            // Refused unless READY, with no stream already running, and when the user owns or is
            // authorized for the camera.
            if (state != State.READY || ffwrap != null || !(isMine() || isAuthorized())) {
                return false;
            }
            ffwrap = ctx;
            discardFrame = true;
            // For example "stream?stream=2" is live; in playback "&from=" adds the start in whole
            // seconds since 1970.
            String path = "stream?stream=" + getStream(0);
            if (recToPlay != null) {
                path += "&from=" + recToPlay.getTimeInMillis() / 1000;
            }
            streamer = new Streamer(path, ctx);
            streamer.start();
            return true;
        }
    }

    @Override
    public void stopVideoStream(FFWrap ctx, int channel) {
        Streamer s;
        synchronized (camera) {
            // Only the decoder that started the stream can stop it; a null or different decoder
            // leaves it running.
            if (ffwrap != ctx || ctx == null) {
                return;
            }
            ffwrap = null;
            s = streamer;
            streamer = null;
            recToPlay = null;
        }
        // The Streamer is closed after the monitor is released, so a blocked read cannot hold it.
        if (s != null) {
            s.close();
        }
    }

    /** Reads the camera's stream: frames of kind 'V' or 'A', type, microseconds, length, data. */
    private class Streamer extends Thread {
        private final String path;
        private final FFWrap target;
        private volatile HttpURLConnection conn;
        private volatile boolean closed;

        Streamer(String path, FFWrap target) {
            super("Camera stream " + UID);
            this.path = path;
            this.target = target;
        }

        @Override
        public void run() {
            try {
                conn = open("GET", path);
                // The stream may stay silent for long, so reads wait without limit; only close or
                // the camera ends it.
                conn.setReadTimeout(0);
                if (conn.getResponseCode() != 200) {
                    throw new HttpException(conn.getResponseCode());
                }
                DataInputStream in = new DataInputStream(conn.getInputStream());
                while (!closed) {
                    // Each frame is one byte of kind, one of type, an 8-byte big-endian timestamp
                    // in microseconds, a 4-byte length and that many bytes of data.
                    char kind = (char) in.readByte();
                    char type = (char) in.readByte();
                    long micros = in.readLong();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (kind == 'V') {
                        video(target, data, type, micros);
                    } else {
                        audio(data);
                    }
                }
            } catch (EOFException e) {
                // The camera ended the stream, as at the end of a recording.
            } catch (IOException e) {
                if (!closed) {
                    Log.w(TAG, UID + " stream: " + e);
                }
            }
        }

        void close() {
            // The flag is set before disconnecting, so the IOException that ends the blocked read
            // is not logged.
            closed = true;
            HttpURLConnection c = conn;
            if (c != null) {
                c.disconnect();
            }
            interrupt();
        }
    }

    private void video(FFWrap target, byte[] frame, char type, long micros) {
        long now = System.nanoTime();
        bytes += frame.length;
        // Frame bytes are summed and, once more than 2 s have passed, divided by 2: 600000 bytes
        // in a window give a rate of 300000.
        if (now - bpsWindow > 2000000000L) {
            bps = bytes / 2;
            bytes = 0;
            bpsWindow = now;
        }
        if (type == 'I') {
            discardFrame = false;
        }
        if (!discardFrame) {
            discardFrame = !target.submitFrame(frame);
        }
        if (rec) {
            if (discardRecFrame && type == 'I') {
                discardRecFrame = false;
                recFirstTimestamp = micros;
            }
            FileOutputStream fos = videoFos;
            if (!discardRecFrame && fos != null) {
                try {
                    fos.write(frame);
                    recFrames++;
                    recLastTimestamp = micros;
                } catch (IOException e) {
                    Log.w(TAG, UID + " recording: " + e);
                }
            }
        }
        // Kept in whole seconds, as pauseVideoRec needs to resume.
        recLastSeenFrame = micros / 1000000L;
        VideoFrameTimestampListener listener = videoFrameTimestampListener;
        if (listener != null) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Microseconds are divided by 1000 to get the milliseconds that Calendar takes.
            c.setTimeInMillis(micros / 1000L);
            listener.onFrameReceived(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        }
    }

    private void audio(byte[] ulaw) {
        AudioTrack at = audioTrack;
        if (at != null) {
            // u-law is decoded to 16-bit PCM; audio is played, and recorded, only while an
            // AudioTrack exists.
            byte[] pcm = Nvr.ulawDecode(ulaw);
            at.write(pcm, 0, pcm.length);
            FileOutputStream fos = audioFos;
            if (rec && fos != null) {
                try {
                    fos.write(pcm);
                } catch (IOException e) {
                    Log.w(TAG, UID + " recording: " + e);
                }
            }
        }
    }

    @Override
    public void startAudio(int channel) {
        // Audio plays as 8000 Hz mono 16-bit PCM, with the smallest buffer the platform allows.
        AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        at.play();
        audioTrack = at;
    }

    @Override
    public void stopAudio() {
        AudioTrack at = audioTrack;
        // The field is cleared before the track is released, so the stream thread, which reads it
        // once per frame, stops picking it up.
        audioTrack = null;
        if (at != null) {
            at.flush();
            at.stop();
            at.release();
        }
    }

    /** Talking to the camera is not supported. */
    @Override
    public void startSpeaker() {
    }

    @Override
    public void stopSpeaker() {
    }

    /**
     * Records the video, and the audio when it is playing, to temporary files until stopRecording.
     */
    @Override
    public void startRecording(Context context, int channel) {
        try {
            File dir = context.getExternalCacheDir();
            videoRecFile = File.createTempFile("videoRaw", ".h264", dir);
            videoFos = new FileOutputStream(videoRecFile);
            audioRecFile = null;
            // An audio file is made only if audio is already playing; audio started later is not
            // recorded.
            if (audioTrack != null) {
                audioRecFile = File.createTempFile("audioRaw", ".pcm", dir);
                audioFos = new FileOutputStream(audioRecFile);
            }
            recFrames = 0;
            discardRecFrame = true;
            // Set last: the volatile write makes the opened files visible to the stream thread
            // before it starts writing.
            rec = true;
        } catch (IOException e) {
            Log.w(TAG, UID + " recording: " + e);
        }
    }

    @Override
    public void cancelRecording() {
        rec = false;
        closeRecording();
        // Both temporary files are deleted and the fields reset, so nothing from a cancelled
        // recording is left to mux.
        for (File f : new File[]{videoRecFile, audioRecFile}) {
            if (f != null) {
                f.delete();
            }
        }
        videoRecFile = audioRecFile = null;
    }

    /**
     * Muxes the recording into an MP4; the listener gets recordingSaved when it is written.
     */
    @Override
    public void stopRecording(Context context, String saveTo, VideoListener listener) {
        rec = false;
        closeRecording();
        // The frame rate is given in thousandths: 251 frames over 10000000 µs give 250 * 1e9 / 1e7
        // = 25000, that is 25 fps; a span of 0 gives 0.
        long micros = recLastTimestamp - recFirstTimestamp;
        // Frames per second times 1000, as MP4Recorder takes it.
        long fps = micros > 0 ? Math.round((recFrames - 1) * 1e9 / micros) : 0;
        // Muxing runs in MP4Recorder's own thread; the file fields are reset at once, so a new
        // recording can start straight away.
        new MP4Recorder(context, saveTo, listener, videoRecFile, audioRecFile, UID, fps).start();
        videoRecFile = audioRecFile = null;
    }

    private void closeRecording() {
        for (OutputStream os : new OutputStream[]{videoFos, audioFos}) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.w(TAG, UID + " recording: " + e);
                }
            }
        }
        // Nulled after closing, so the stream thread's null checks stop further writes.
        videoFos = audioFos = null;
    }
}

/*
 * Runs once per process through start(): a TLS server on localhost at PORT, using the key store
 * named by stub.cloud.keystore, with one thread and one request per connection. Users, devices
 * with their guests, firmware offers by model, notification flags, push registrations, reset mails
 * and sessions are filled from the seed file by reset() and changed by the calls, all under the
 * object's lock. A request to / with httpd_username and httpd_password sets a session cookie.
 * Register and psw_reset need no session; every other /api/ call does (401 without one) and
 * answers JSON, with a bare integer result wrapped as exit_code. Bodies are URL-encoded forms, and
 * /fw/ paths return the text "FW <version>" taken from the file name. Guest permissions are 2
 * asked, 4 invited and 3 accepted; device lists show the owner as 1 and give the password only to
 * 1 and 3. Invitations are pushed through the Pusher set by setPusher to each of the guest's
 * registrations.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud web API: HTTPS on localhost (port 47443, the one the app's endpoint
 * strings name) with the self-signed certificate of stubs/data/cloud.jks. Accounts, devices,
 * guests and their permissions, notification flags, firmware offers and push registrations are
 * seeded from stubs/data/cloud.txt and changed by the calls. Form posts in, JSON out, a session
 * cookie from the login.
 */
public class CloudServer {

    public static final int PORT = 47443;
    private static final String PASSWORD = "stubcloud";

    public static class User {
        public String username, password, name, surname, mail, lang = "";
    }

    public static class Device {
        public String uid, owner, password, name, description, position, type;
        public int port, appLite;
        /** Guests by username: permission (3 sees it, 4 invited, 2 asked and waits) and ACL. */
        public final Map<String, Guest> guests = new LinkedHashMap<>();
    }

    public static class Guest {
        public int id, permission;
        /** One character per channel, as the app writes it; a new guest has none allowed. */
        public String acl = "0000000000000000";
    }

    /** A push to deliver: registration id and the message data. */
    public interface Pusher {
        void push(String registrationId, Map<String, String> data);
    }

    private static CloudServer instance;

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final Map<String, Integer> firmware = new HashMap<>();
    /** Push and mail flags by username and UID. */
    public final Map<String, int[]> notifications = new HashMap<>();
    /** Push registration ids by username. */
    public final Map<String, List<String>> registrations = new HashMap<>();
    public final List<String> passwordResets = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private int nextGuestId = 1;
    private ServerSocket server;
    private Pusher pusher;

    /** Starts the cloud once; later calls give the running one. */
    public static synchronized CloudServer start() {
        if (instance == null) {
            CloudServer cloud = new CloudServer();
            try {
                cloud.reset();
                cloud.listen();
            } catch (Exception e) {
                throw new IllegalStateException("The cloud stand-in cannot start", e);
            }
            instance = cloud;
        }
        return instance;
    }

    public synchronized void setPusher(Pusher pusher) {
        this.pusher = pusher;
    }

    /** Back to the seed: every account, device and registration as the seed file has them. */
    public synchronized void reset() throws IOException {
        users.clear();
        devices.clear();
        firmware.clear();
        notifications.clear();
        registrations.clear();
        passwordResets.clear();
        sessions.clear();
        nextGuestId = 1;
        seed(System.getProperty("stub.cloud", "stubs/data/cloud.txt"));
    }

    private void seed(String file) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "user":
                        User u = new User();
                        u.username = f[1];
                        u.password = f[2];
                        u.name = f[3];
                        u.surname = f[4];
                        u.mail = f[5];
                        users.put(u.username, u);
                        break;
                    case "device":
                        Device d = new Device();
                        d.uid = f[1];
                        d.owner = f[2];
                        d.password = f[3];
                        d.port = Integer.parseInt(f[4]);
                        d.name = f[5];
                        d.description = f[6];
                        d.position = f[7];
                        d.appLite = Integer.parseInt(f[8]);
                        d.type = f[9];
                        devices.put(d.uid, d);
                        break;
                    case "guest":
                        Guest g = new Guest();
                        g.id = nextGuestId++;
                        g.permission = Integer.parseInt(f[3]);
                        g.acl = f[4];
                        devices.get(f[1]).guests.put(f[2], g);
                        break;
                    case "firmware":
                        firmware.put(f[1], Integer.parseInt(f[2]));
                        break;
                }
            }
        }
    }

    private void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.cloud.keystore", "stubs/data/cloud.jks"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = ssl.getServerSocketFactory().createServerSocket(PORT, 32, InetAddress.getByName("localhost"));
        Thread accept = new Thread("cloud") {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket client = server.accept();
                        new Thread("cloud request") {
                            @Override
                            public void run() {
                                handle(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /** One HTTP/1.1 request per connection, which the app closes after each call. */
    private static class Exchange {
        String method, path;
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
        final Map<String, String> replyHeaders = new LinkedHashMap<>();
        OutputStream out;
    }

    private void handle(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            Exchange ex = new Exchange();
            String[] request = line(in).split(" ");
            ex.method = request[0];
            ex.path = request[1].split("\\?")[0];
            String header;
            while (!(header = line(in)).isEmpty()) {
                String[] kv = header.split(":", 2);
                ex.headers.put(kv[0].trim().toLowerCase(), kv.length > 1 ? kv[1].trim() : "");
            }
            if (ex.headers.containsKey("content-length")) {
                ex.body = new byte[Integer.parseInt(ex.headers.get("content-length"))];
                in.readFully(ex.body);
            }
            ex.out = client.getOutputStream();
            try {
                serve(ex);
            } catch (JSONException | RuntimeException e) {
                reply(ex, 500, e.toString());
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // Closed.
            }
        }
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void serve(Exchange ex) throws IOException, JSONException {
        String path = ex.path;
        Map<String, String> p = form(ex.body);
        synchronized (this) {
            if (path.equals("/")) {
                login(ex, p);
                return;
            }
            if (path.startsWith("/fw/")) {
                // A firmware image, /fw/<model>-<version>.bin: "FW <version>".
                reply(ex, 200, "FW " + path.replaceAll(".*-(\\d+)\\.bin$", "$1"));
                return;
            }
            if (!path.startsWith("/api/")) {
                reply(ex, 404, "");
                return;
            }
            String api = path.substring(5).replace("/", "");
            if (api.equals("register")) {
                json(ex, new JSONObject().put("exit_code", register(p)));
                return;
            }
            if (api.equals("psw_reset")) {
                boolean known = false;
                for (User u : users.values()) {
                    known |= u.mail.equalsIgnoreCase(p.get("mail"));
                }
                if (known) {
                    passwordResets.add(p.get("mail"));
                }
                json(ex, new JSONObject().put("exit_code", known ? 0 : -1));
                return;
            }
            String user = sessions.get(cookie(ex));
            if (user == null) {
                reply(ex, 401, "");
                return;
            }
            Object answer = api(api, users.get(user), p);
            json(ex, answer instanceof Integer ? new JSONObject().put("exit_code", answer) : answer);
        }
    }

    private void login(Exchange ex, Map<String, String> p) throws IOException {
        User u = users.get(p.get("httpd_username"));
        if (u == null || !u.password.equals(p.get("httpd_password"))) {
            reply(ex, 401, "");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, u.username);
        ex.replyHeaders.put("Set-Cookie", "session=" + session + "; Path=/");
        reply(ex, 200, "<html><body>Welcome</body></html>");
    }

    private int register(Map<String, String> p) {
        for (User u : users.values()) {
            if (u.mail.equalsIgnoreCase(p.get("mail"))) {
                return 1;
            }
        }
        if (users.containsKey(p.get("username"))) {
            return 2;
        }
        User u = new User();
        u.username = p.get("username");
        u.password = p.get("password");
        u.name = p.get("name");
        u.surname = p.get("surname");
        u.mail = p.get("mail");
        u.lang = p.get("my_lang");
        users.put(u.username, u);
        return 0;
    }

    private Object api(String api, User user, Map<String, String> p) throws JSONException {
        String uid = p.containsKey("cam_uid") ? p.get("cam_uid") : p.containsKey("uid") ? p.get("uid") : p.get("new_uid");
        Device d = uid != null ? devices.get(uid) : null;
        boolean owner = d != null && user.username.equals(d.owner);
        switch (api) {
            case "mycamlist":
                return deviceList(user);
            case "updateuserlang":
                user.lang = p.get("new_lang");
                return 0;
            case "getuserinfo":
                return new JSONObject().put("exit_code", 0).put("email", user.mail).put("name", user.name)
                        .put("surname", user.surname);
            case "updateuser":
                switch (p.get("param_id")) {
                    case "0x01":
                        user.mail = p.get("value");
                        return 0;
                    case "0x02":
                        user.password = p.get("value");
                        return 0;
                    default:
                        return -1;
                }
            case "checkuid": {
                // Every device made is known to the cloud; one nobody added is free.
                DeviceTable.Device real = DeviceTable.get(uid);
                if (real == null) {
                    return -1;
                }
                int code = d == null || d.owner == null ? 0 : owner ? 1 : 2;
                return new JSONObject().put("exit_code", code).put("device_type", real.type);
            }
            case "newcam":
                return newDevice(user, d, p);
            case "removecam":
                if (d == null) {
                    return -1;
                }
                if (owner) {
                    d.owner = null;
                    d.guests.clear();
                } else {
                    d.guests.remove(user.username);
                }
                return 0;
            case "updatecam":
                return owner ? updateDevice(d, p.get("param_id"), p.get("value")) : -1;
            case "getcamguests": {
                JSONArray list = new JSONArray();
                if (owner) {
                    for (Map.Entry<String, Guest> e : d.guests.entrySet()) {
                        User g = users.get(e.getKey());
                        list.put(new JSONObject().put("guest_id", e.getValue().id).put("guest", g.username)
                                .put("guest_name", g.name).put("guest_surname", g.surname)
                                .put("guest_permission", e.getValue().permission == 3 ? 1 : 0));
                    }
                }
                return new JSONObject().put("exit_code", owner ? 0 : -1).put("guests", list);
            }
            case "setcampermission":
            case "removeguest": {
                Guest g = null;
                String username = null;
                for (Map.Entry<String, Guest> e : owner ? d.guests.entrySet() : new HashMap<String, Guest>().entrySet()) {
                    if (String.valueOf(e.getValue().id).equals(p.get("guest_id"))) {
                        g = e.getValue();
                        username = e.getKey();
                    }
                }
                if (g == null) {
                    return -1;
                }
                if (api.equals("removeguest")) {
                    d.guests.remove(username);
                } else {
                    g.permission = Boolean.parseBoolean(p.get("action")) ? 3 : 2;
                }
                return 0;
            }
            case "get_dev_acl": {
                Guest g = owner ? d.guests.get(p.get("user")) : null;
                return g == null ? -1 : new JSONObject().put("exit_code", 0).put("acl", g.acl);
            }
            case "update_dev_acl": {
                Guest g = owner ? d.guests.get(p.get("user")) : null;
                if (g == null || g.acl.equals(p.get("new_acl"))) {
                    return -1;
                }
                g.acl = p.get("new_acl");
                return 0;
            }
            case "invite_guest": {
                User guest = users.get(p.get("guest_user"));
                if (!owner || guest == null || guest == user) {
                    return -1;
                }
                if (d.guests.containsKey(guest.username)) {
                    return -2;
                }
                Guest g = new Guest();
                g.id = nextGuestId++;
                g.permission = 4;
                d.guests.put(guest.username, g);
                Map<String, String> data = new HashMap<>();
                data.put("uid", d.uid);
                data.put("type", "100");
                data.put("dev_type", d.type);
                data.put("message", user.username + " shares " + d.name);
                push(guest.username, data);
                return 0;
            }
            case "accept_invite": {
                Guest g = d != null ? d.guests.get(user.username) : null;
                if (g == null || g.permission != 4) {
                    return -1;
                }
                g.permission = 3;
                return 0;
            }
            case "checknotificationstatus": {
                int[] flags = flags(user, uid);
                return new JSONObject().put("exit_code", 0).put("push_status", flags[0]).put("mail_status", flags[1]);
            }
            case "setnotificationstatus":
                flags(user, uid)["0x01".equals(p.get("type")) ? 0 : 1] = Integer.parseInt(p.get("new_status"));
                return 0;
            case "check_fw": {
                DeviceTable.Device real = DeviceTable.get(uid);
                Integer offered = real != null ? firmware.get(real.model) : null;
                int current = Integer.parseInt(p.get("fw_ver"));
                JSONObject answer = new JSONObject().put("exit_code", 0).put("upgrade_available", offered != null && offered > current ? 1 : 0);
                if (offered != null) {
                    try {
                        answer.put("last_fw_url", URLEncoder.encode("https://localhost:" + PORT + "/fw/" + real.model + "-" + offered + ".bin", "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return answer;
            }
            case "gcm_register": {
                List<String> ids = registrations.get(user.username);
                if (ids == null) {
                    registrations.put(user.username, ids = new ArrayList<>());
                }
                if (!ids.contains(p.get("reg_id"))) {
                    ids.add(p.get("reg_id"));
                }
                return 0;
            }
            case "gcm_unregister":
                for (List<String> ids : registrations.values()) {
                    ids.remove(p.get("reg_id"));
                }
                return 0;
            default:
                return -1;
        }
    }

    private int[] flags(User user, String uid) {
        String key = user.username + "/" + uid;
        int[] flags = notifications.get(key);
        if (flags == null) {
            notifications.put(key, flags = new int[]{1, 0});
        }
        return flags;
    }

    /**
     * A free device becomes the user's; one of another owner becomes a request the owner must
     * allow (1); an unknown one is refused.
     */
    private int newDevice(User user, Device d, Map<String, String> p) {
        if (d == null) {
            DeviceTable.Device real = DeviceTable.get(p.get("new_uid"));
            if (real == null) {
                return -1;
            }
            d = new Device();
            d.uid = real.uid;
            d.type = real.type;
            d.appLite = 1;
            devices.put(d.uid, d);
        }
        if (d.owner != null && !d.owner.equals(user.username)) {
            if (!d.guests.containsKey(user.username)) {
                Guest g = new Guest();
                g.id = nextGuestId++;
                g.permission = 2;
                d.guests.put(user.username, g);
            }
            return 1;
        }
        d.owner = user.username;
        d.password = p.get("cam_psw");
        d.port = p.get("nvr_port").matches("\\d+") ? Integer.parseInt(p.get("nvr_port")) : 9000;
        d.name = p.get("cam_name");
        d.description = p.get("cam_desc");
        d.position = p.get("cam_position");
        return 0;
    }

    private int updateDevice(Device d, String param, String value) {
        switch (param) {
            case "0x11":
                d.password = value;
                return 0;
            case "0x12":
                d.name = value;
                return 0;
            case "0x13":
                d.position = value;
                return 0;
            case "0x14":
                d.description = value;
                return 0;
            case "0x15":
                d.port = Integer.parseInt(value);
                return 0;
            default:
                return -1;
        }
    }

    /** The devices the user owns or is a guest of, with the permission codes the app reads. */
    private JSONArray deviceList(User user) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : devices.values()) {
            int permission;
            String acl = "";
            if (user.username.equals(d.owner)) {
                permission = 1;
            } else if (d.guests.containsKey(user.username)) {
                permission = d.guests.get(user.username).permission;
                acl = d.guests.get(user.username).acl;
            } else {
                continue;
            }
            JSONObject o = new JSONObject().put("cam_uid", d.uid).put("cam_name", d.name).put("cam_desc", d.description)
                    .put("cam_position", d.position).put("cam_permission", permission).put("dev_type", d.type)
                    .put("app_lite", d.appLite);
            if (permission == 1 || permission == 3) {
                o.put("cam_psw", d.password);
            }
            if (d.type.equals("nvr")) {
                o.put("nvr_port", d.port).put("device_acl", acl);
            }
            list.put(o);
        }
        return list;
    }

    /** Sends a push to every registration of the user. */
    public void push(String username, Map<String, String> data) {
        List<String> ids = registrations.get(username);
        if (pusher != null && ids != null) {
            for (String id : ids) {
                pusher.push(id, data);
            }
        }
    }

    private static String cookie(Exchange ex) {
        String header = ex.headers.get("cookie");
        for (String c : header != null ? header.split(";") : new String[0]) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("session")) {
                return kv[1];
            }
        }
        return null;
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return p;
    }

    private static void json(Exchange ex, Object json) throws IOException {
        reply(ex, 200, json.toString());
    }

    private static void reply(Exchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n");
        for (Map.Entry<String, String> h : ex.replyHeaders.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(data.length).append("\r\nConnection: close\r\n\r\n");
        ex.out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        ex.out.write(data);
        ex.out.flush();
    }
}

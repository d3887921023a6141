/*
 * Stand-in for the app's backend server and for its update-check host, which can't be had here.
 * Own code written from the app's calls (api/PatrolApi, api/VersionApi, model/http/PatrolRepository):
 * a JDK HttpServer on a loopback port that keeps its data in memory. Requests are the JSON bodies the
 * repository writes; answers are the HttpResult envelope the app reads (code 0 = success, message,
 * data, noCache, hasNextPage). The login token travels in the "token" header; a token it doesn't know
 * is refused with HTTP 401. The SMS gateway is not rebuilt: a code is logged and kept (smsCodeFor).
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class StandInServer {

    /** Base path of the patrol API, as the app's default url_module + url_version give it. */
    public static final String API_PREFIX = "/app/v11/";
    /** Salt of the update check's token, as AppUpdateClient builds it. */
    static final String UPDATE_TOKEN_SALT = "YOUR_UPDATE_TOKEN_SALT";

    /** A failed request: the code and message go back in the envelope. */
    public static final class Fail extends Exception {
        final int code;
        /** What the app reads with the refusal (e.g. the unionid of a WeChat not yet bound), or null. */
        Object data;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }

        public Fail(int code, String message, Object data) {
            this(code, message);
            this.data = data;
        }
    }

    /** One request: its JSON body, the caller (null on the account paths) and the server's state. */
    public static final class Call {
        public final JSONObject body;
        public final JSONObject user;
        public final Map<String, byte[]> files;

        Call(JSONObject body, JSONObject user, Map<String, byte[]> files) {
            this.body = body;
            this.user = user;
            this.files = files;
        }

        public String str(String key) throws Fail {
            String value = body.getString(key);
            if (value == null) {
                throw new Fail(1, "缺少参数 " + key);
            }
            return value;
        }

        public long num(String key) {
            Long value = body.getLong(key);
            return value == null ? 0 : value;
        }
    }

    public interface Route {
        Object handle(Call call) throws Fail;
    }

    private final HttpServer http;
    final Map<String, Route> open = new HashMap<>();
    final Map<String, Route> routes = new HashMap<>();
    final Random random = new Random();
    long nextId = 1000;

    // In-memory data, by id; each area class keeps its records here and reads the others'.
    public final Map<Long, JSONObject> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    public final Map<Long, JSONObject> organizations = new LinkedHashMap<>();
    public final Map<Long, JSONObject> departments = new LinkedHashMap<>();
    public final Map<Long, JSONObject> members = new LinkedHashMap<>();
    public final Map<Long, JSONObject> applications = new LinkedHashMap<>();
    public final Map<Long, JSONObject> sites = new LinkedHashMap<>();
    public final Map<Long, JSONObject> siteGroups = new LinkedHashMap<>();
    public final Map<Long, JSONObject> paths = new LinkedHashMap<>();
    public final Map<Long, JSONObject> inspections = new LinkedHashMap<>();
    public final Map<Long, JSONObject> tasks = new LinkedHashMap<>();
    public final Map<Long, JSONObject> boards = new LinkedHashMap<>();
    public final Map<Long, JSONObject> plans = new LinkedHashMap<>();
    public final Map<Long, JSONObject> siteLogs = new LinkedHashMap<>();
    public final Map<Long, JSONObject> skips = new LinkedHashMap<>();
    public final Map<Long, JSONObject> problems = new LinkedHashMap<>();
    public final Map<Long, JSONObject> comments = new LinkedHashMap<>();
    public final Map<Long, JSONObject> messages = new LinkedHashMap<>();
    public final Map<Long, JSONObject> likes = new LinkedHashMap<>();
    public final Map<Long, JSONObject> devices = new LinkedHashMap<>();
    public final Map<Long, JSONObject> orders = new LinkedHashMap<>();
    /** Partners by their invitation code (no app path makes them: a test or a try adds them). */
    public final Map<String, JSONObject> invitations = new HashMap<>();
    public final Map<Long, JSONObject> files = new LinkedHashMap<>();
    final Map<String, byte[]> fileBytes = new HashMap<>();
    /** The version the update check answers with; versionCode 0 = none published. */
    public final JSONObject latestVersion = new JSONObject();

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        Accounts.register(this);
        Organizations.register(this);
        Files.register(this);
        Profile.register(this);
        Members.register(this);
        Messages.register(this);
        Dashboard.register(this);
        Sites.register(this);
        Tasks.register(this);
        Patrols.register(this);
        PatrolHistory.register(this);
        Problems.register(this);
        Reports.register(this);
        Devices.register(this);
        Orders.register(this);
    }

    /** Starts on the given loopback port (0: a free one). */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** What the app's url_domain setting takes to reach this server. */
    public String domain() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The last SMS code sent to a number (the gateway is not rebuilt). */
    public synchronized String smsCodeFor(String countryCode, String mobile) {
        return smsCodes.get(countryCode + "-" + mobile);
    }

    /** Offers a version on the update host and serves its package at the offered url. */
    public synchronized void publishVersion(int versionCode, String versionName, String content, byte[] apk) {
        String path = "patrol-" + versionName + ".apk";
        fileBytes.put(path, apk);
        latestVersion.put("vercode", versionCode);
        latestVersion.put("vername", versionName);
        latestVersion.put("url", domain() + path);
        latestVersion.put("content", content);
        latestVersion.put("size", apk.length);
        latestVersion.put("unique_id", md5(apk));
    }

    synchronized long newId() {
        return ++nextId;
    }

    synchronized String sendSms(String countryCode, String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(countryCode + "-" + mobile, code);
        System.out.println("stand-in SMS to +" + countryCode + " " + mobile + ": " + code);
        return code;
    }

    synchronized String issueToken(long userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("index.php")) {
                reply(exchange, 200, versionCheck(query(exchange.getRequestURI().getRawQuery())));
                return;
            }
            byte[] kept;
            synchronized (this) {
                kept = fileBytes.get(path.substring(1));
            }
            if (kept != null) {
                // a range request (as a downloader sends to learn the size or to resume) gets that part
                String range = exchange.getRequestHeaders().getFirst("Range");
                int from = 0;
                int to = kept.length - 1;
                if (range != null && range.startsWith("bytes=")) {
                    String[] ends = range.substring(6).split("-", -1);
                    from = Integer.parseInt(ends[0]);
                    to = ends[1].isEmpty() ? to : Math.min(to, Integer.parseInt(ends[1]));
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + kept.length);
                }
                exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(kept, from, to - from + 1);
                }
                return;
            }
            if (!path.startsWith(API_PREFIX)) {
                reply(exchange, 404, "{}");
                return;
            }
            String name = path.substring(API_PREFIX.length());
            byte[] raw = readAll(exchange.getRequestBody());
            JSONObject body = new JSONObject();
            Map<String, byte[]> files = new HashMap<>();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                Multipart.parse(type, raw, body, files);
            } else if (raw.length > 0) {
                body = JSON.parseObject(new String(raw, StandardCharsets.UTF_8));
            }
            JSONObject envelope = new JSONObject(true);
            synchronized (this) {
                Route route = open.get(name);
                JSONObject user = null;
                if (route == null) {
                    route = routes.get(name);
                    Long userId = tokens.get(exchange.getRequestHeaders().getFirst("token"));
                    user = userId == null ? null : users.get(userId);
                    if (route != null && user == null) {
                        reply(exchange, 401, "{}");
                        return;
                    }
                }
                if (route == null) {
                    reply(exchange, 404, "{}");
                    return;
                }
                try {
                    Object data = route.handle(new Call(body, user, files));
                    envelope.put("code", 0);
                    envelope.put("message", "成功");
                    envelope.put("data", data);
                } catch (Fail fail) {
                    envelope.put("code", fail.code);
                    envelope.put("message", fail.getMessage());
                    envelope.put("data", fail.data);
                }
                envelope.put("noCache", true);
                envelope.put("hasNextPage", false);
            }
            reply(exchange, 200, JSON.toJSONString(envelope, SerializerFeature.WriteMapNullValue));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "{}");
        }
    }

    private synchronized String versionCheck(Map<String, String> q) {
        JSONObject answer = new JSONObject(true);
        String time = q.getOrDefault("time", "");
        if (!md5(time + UPDATE_TOKEN_SALT).equals(q.get("token"))) {
            answer.put("code", 101);
            return answer.toJSONString();
        }
        long current = Long.parseLong(q.getOrDefault("version_code", "0"));
        if (latestVersion.getIntValue("vercode") > current) {
            answer.put("code", 104);
            answer.put("data", latestVersion);
        } else {
            answer.put("code", 105);
        }
        return answer.toJSONString();
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.add(item);
        }
        return array;
    }
}

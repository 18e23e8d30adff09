/*
 * Stand-in for the web service behind WidgetSync.origin(): the smoking-record API that the widget
 * calls, the app's update info and its APK download, and (as a sign-in stand-in) the sessions
 * behind the WebView's cookie. Not the real service: sessions come from the command line, records
 * live in memory. Run: java stubs/WidgetServer.java PORT APK VERSION_CODE VERSION_NAME TOKEN=USER...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WidgetServer {
    private static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");
    private static final Pattern REQUEST_ID = Pattern.compile("\"requestId\"\\s*:\\s*\"([^\"]+)\"");

    private final HttpServer server;
    private final Path apk;
    private final int versionCode;
    private final String versionName;
    private final Map<String, String> sessions;
    /** Per user: requestId → the record's time in ms, in the order they were stored. */
    private final Map<String, Map<String, Long>> records = new HashMap<>();
    /** The package the update info names; the app refuses any other. */
    public String packageName = "cn.zennomex.jieyan.test";
    /** When set, each signed-in API reply renews the session: a new sid for the same user. */
    public boolean renewSessions;

    public WidgetServer(int port, Path apk, int versionCode, String versionName, Map<String, String> sessions)
            throws IOException {
        this.apk = apk;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.sessions = new ConcurrentHashMap<>(sessions);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a record for user once per requestId; returns its time, and whether it is new. */
    public synchronized Map.Entry<Long, Boolean> record(String user, String requestId) {
        Map<String, Long> own = records.computeIfAbsent(user, ignored -> new LinkedHashMap<>());
        Long at = own.get(requestId);
        if (at != null) return Map.entry(at, false);
        at = Instant.now().toEpochMilli();
        own.put(requestId, at);
        return Map.entry(at, true);
    }

    public synchronized int today(String user) {
        LocalDate today = LocalDate.now(SHANGHAI);
        int count = 0;
        for (long at : records.getOrDefault(user, Map.of()).values())
            if (Instant.ofEpochMilli(at).atZone(SHANGHAI).toLocalDate().equals(today)) count++;
        return count;
    }

    private String user(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String cookie = part.trim();
            String user = cookie.startsWith("sid=") ? sessions.get(cookie.substring(4)) : null;
            if (user == null) continue;
            if (renewSessions) {
                String renewed = UUID.randomUUID().toString();
                sessions.put(renewed, user);
                exchange.getResponseHeaders().add("Set-Cookie", "sid=" + renewed + "; Path=/; HttpOnly");
            }
            return user;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/api/app/update") && method.equals("GET")) {
                byte[] file = Files.readAllBytes(apk);
                json(exchange, 200, "{\"packageName\":" + quote(packageName) + ",\"versionCode\":" + versionCode
                        + ",\"versionName\":" + quote(versionName) + ",\"minSdk\":27,\"notes\":"
                        + quote("修复与改进。") + ",\"downloadUrl\":" + quote("http://"
                        + exchange.getRequestHeaders().getFirst("Host") + "/download/app.apk")
                        + ",\"size\":" + file.length + ",\"sha256\":" + quote(sha256(file)) + "}");
            } else if (path.equals("/download/app.apk") && method.equals("GET")) {
                byte[] file = Files.readAllBytes(apk);
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(file); }
            } else if (path.equals("/api/smoking/dashboard") && method.equals("GET")) {
                String user = user(exchange);
                if (user == null) { json(exchange, 401, "{\"error\":\"unauthorized\"}"); return; }
                json(exchange, 200, "{\"owner\":{\"id\":" + quote(user) + "},\"stats\":{\"today\":" + today(user)
                        + ",\"todayDate\":\"" + LocalDate.now(SHANGHAI) + "\"}}");
            } else if (path.equals("/api/smoking/records") && method.equals("POST")) {
                String user = user(exchange);
                if (user == null) { json(exchange, 401, "{\"error\":\"unauthorized\"}"); return; }
                String body;
                try (InputStream in = exchange.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
                Matcher id = REQUEST_ID.matcher(body);
                if (!id.find()) { json(exchange, 400, "{\"error\":\"requestId\"}"); return; }
                Map.Entry<Long, Boolean> stored = record(user, id.group(1));
                json(exchange, stored.getValue() ? 201 : 200, "{\"record\":{\"at\":" + stored.getKey() + "}}");
            } else {
                json(exchange, 404, "{\"error\":\"not found\"}");
            }
        }
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String sha256(byte[] file) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(file)) hex.append(String.format("%02x", item));
            return hex.toString();
        } catch (Exception unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err.println("usage: java stubs/WidgetServer.java PORT APK VERSION_CODE VERSION_NAME TOKEN=USER...");
            System.exit(2);
        }
        Map<String, String> sessions = new HashMap<>();
        for (int i = 4; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            sessions.put(pair[0], pair[1]);
        }
        WidgetServer server = new WidgetServer(Integer.parseInt(args[0]), Path.of(args[1]),
                Integer.parseInt(args[2]), args[3], sessions);
        System.out.println("WidgetServer on http://127.0.0.1:" + server.port());
    }
}

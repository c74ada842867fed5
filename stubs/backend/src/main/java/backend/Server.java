// Stand-in for the mod's own backend (GuildConfig.baseUrl), which cannot be had here: a small HTTP/1.1
// server on a plain socket (the JDK's HttpServer refuses the raw UTF-8 bytes the client puts in paths),
// JSON through gson, data in memory from a seed file. Endpoints are registered by Accounts, Board and Market.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Server {
    /** A route's work: returns a JsonElement (sent as JSON), a Binary, or null (sends {"ok":true}). */
    public interface Handler { Object handle(Req r) throws Exception; }

    /** Ends a request with {"error": message} and this status. */
    public static final class Fail extends RuntimeException {
        public final int status;
        public Fail(int status, String message) { super(message); this.status = status; }
    }

    /** A reply that is raw bytes (images, the mod jar, the web page). */
    public record Binary(String contentType, byte[] bytes) {}

    /** One request: its path parameters, query, JSON body and tokens. */
    public static final class Req {
        public final String method, path;
        public final List<String> params = new ArrayList<>();
        public final Map<String, String> query = new HashMap<>();
        public JsonObject body = new JsonObject();
        public String token = "";
        final Db db;
        Req(Db db, String method, String path) { this.db = db; this.method = method; this.path = path; }

        public String param(int i) { return params.get(i); }

        /** The player behind the token; 401 when it is missing or unknown (the client logs out on it). */
        public JsonObject user() {
            JsonObject u = token.isEmpty() ? null : db.playerTokens.get(token);
            if (u == null) throw new Fail(401, "登录已过期，请重新登录");
            return u;
        }

        /** The admin behind an admin token; any other token is refused with 403, never 401. */
        public String admin() {
            String a = token.isEmpty() ? null : db.adminTokens.get(token);
            if (a == null) throw new Fail(403, "需要管理员登录");
            return a;
        }

        public String str(String field) { return Db.str(body, field); }

        public int integer(String field) {
            try { return body.has(field) ? body.get(field).getAsInt() : 0; } catch (Exception e) { return 0; }
        }
    }

    private record Route(String method, String[] parts, Handler handler) {}

    public static final Gson GSON = new Gson();
    public final Db db;
    public final Settings settings;
    private final List<Route> routes = new ArrayList<>();
    private final ServerSocket socket;

    public Server(Settings settings) throws IOException {
        this.settings = settings;
        this.db = Db.load(settings);
        Accounts.register(this);
        Board.register(this);
        Market.register(this);
        socket = new ServerSocket(settings.port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "backend");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return socket.getLocalPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { try { socket.close(); } catch (IOException ignored) { } }

    /** Registers a route; a path part written {x} matches one segment and is handed on as a parameter. */
    public void route(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern.substring(1).split("/"), h));
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "backend-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { return; }
        }
    }

    private void serve(Socket s) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isBlank()) return;
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String[] rl = requestLine.split(" ");
            Object reply;
            int status = 200;
            try {
                reply = dispatch(rl[0], rl.length > 1 ? rl[1] : "/", headers.getOrDefault("authorization", ""), body);
            } catch (Fail f) {
                status = f.status;
                reply = error(f.getMessage());
            } catch (Exception e) {
                status = 500;
                reply = error("服务器错误：" + e);
            }
            byte[] bytes;
            String type;
            if (reply instanceof Binary b) { bytes = b.bytes(); type = b.contentType(); }
            else {
                bytes = (reply instanceof String json ? json : GSON.toJson(reply == null ? ok() : (JsonElement) reply))
                        .getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            String head = "HTTP/1.1 " + status + " " + (status < 400 ? "OK" : "Error") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (Exception ignored) { }
    }

    private Object dispatch(String method, String target, String auth, byte[] body) throws Exception {
        int q = target.indexOf('?');
        String path = decodePath(q < 0 ? target : target.substring(0, q));
        Req r = new Req(db, method, path);
        if (q >= 0) {
            for (String kv : target.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                if (kv.isEmpty()) continue;
                r.query.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8),
                        e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
            }
        }
        if (auth.startsWith("Bearer ")) r.token = auth.substring(7).trim();
        if (body.length > 0) {
            JsonElement j = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (j.isJsonObject()) r.body = j.getAsJsonObject();
        }
        String[] parts = path.substring(1).split("/", -1);
        for (Route route : routes) {
            if (!route.method.equals(method) || route.parts.length != parts.length) continue;
            List<String> params = new ArrayList<>();
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                if (route.parts[i].startsWith("{")) params.add(parts[i]);
                else match = route.parts[i].equals(parts[i]);
            }
            if (!match) continue;
            r.params.addAll(params);
            synchronized (db) {   // replies hold live objects: write them out under the lock too
                Object reply = route.handler.handle(r);
                return reply instanceof JsonElement j ? GSON.toJson(j) : reply;
            }
        }
        throw new Fail(404, "接口不存在：" + method + " " + path);
    }

    /** Raw path bytes arrive as ISO-8859-1 chars: UTF-8 first, GBK when that is not valid, then percent-decoding. */
    static String decodePath(String raw) {
        byte[] b = raw.getBytes(StandardCharsets.ISO_8859_1);
        String s;
        try {
            s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            s = new String(b, Charset.forName("GBK"));
        }
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') buf.write(c);
        if (c == -1 && buf.size() == 0) return null;
        return buf.toString(StandardCharsets.ISO_8859_1);
    }

    public static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    public static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    /** Settings from arguments: --port N --seed FILE --admin NAME --admin-pass PASS, and the mod release. */
    public static final class Settings {
        public int port = 3002;
        public Path seed;
        public String adminName = "", adminPass = "";
        public String modVersion = "", modNotes = "";
        public int modDelay = 5;
        public Path modJar;

        public static Settings parse(String[] args) {
            Settings s = new Settings();
            Map<String, String> m = new LinkedHashMap<>();
            for (int i = 0; i + 1 < args.length; i += 2) m.put(args[i], args[i + 1]);
            s.port = Integer.parseInt(m.getOrDefault("--port", "3002"));
            if (m.containsKey("--seed")) s.seed = Path.of(m.get("--seed"));
            s.adminName = m.getOrDefault("--admin", "");
            s.adminPass = m.getOrDefault("--admin-pass", "");
            s.modVersion = m.getOrDefault("--mod-version", "");
            s.modNotes = m.getOrDefault("--mod-notes", "");
            s.modDelay = Integer.parseInt(m.getOrDefault("--mod-delay", "5"));
            if (m.containsKey("--mod-jar")) s.modJar = Path.of(m.get("--mod-jar"));
            return s;
        }
    }

    public static void main(String[] args) throws Exception {
        Settings s = Settings.parse(args);
        if (s.seed != null && !Files.isRegularFile(s.seed)) throw new IllegalArgumentException("no seed file " + s.seed);
        Server server = new Server(s);
        System.out.println("backend listening on " + server.baseUrl());
        Thread.currentThread().join();
    }
}

// Stand-in backend's data: everything held in memory as gson trees, started from a seed file
// (stubs/backend/src/main/resources/seed.json unless --seed names another).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Db {
    /** Users by lower-cased name; each holds name, pass, qq, role, account{normal,special}. */
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, JsonObject> playerTokens = new HashMap<>();
    public final Map<String, String> adminTokens = new HashMap<>();
    /** Role definitions by key, as GET /api/roles returns them. */
    public JsonObject roles = new JsonObject();
    /** {categories:[], levels:[], countries:[{name, king, admins:[]}]} */
    public JsonObject tags = new JsonObject();
    public final List<JsonObject> tasks = new ArrayList<>(), comments = new ArrayList<>(),
            announcements = new ArrayList<>(), notices = new ArrayList<>(), ledgers = new ArrayList<>(),
            items = new ArrayList<>(), exchanges = new ArrayList<>(), audit = new ArrayList<>(),
            pms = new ArrayList<>(), shop = new ArrayList<>(), ports = new ArrayList<>();
    /** Proof images by task id (bytes of the file the seed names). */
    public final Map<Integer, byte[]> proofs = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    public final Server.Settings settings;

    private Db(Server.Settings settings) { this.settings = settings; }

    static Db load(Server.Settings settings) throws IOException {
        String text;
        if (settings.seed != null) text = Files.readString(settings.seed);
        else try (InputStream in = Db.class.getResourceAsStream("/seed.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        Db db = new Db(settings);
        if (seed.has("roles")) db.roles = seed.getAsJsonObject("roles");
        if (seed.has("tags")) db.tags = seed.getAsJsonObject("tags");
        for (String k : List.of("categories", "levels", "countries"))
            if (!db.tags.has(k)) db.tags.add(k, new JsonArray());
        if (seed.has("users")) for (JsonElement e : seed.getAsJsonArray("users")) db.addUser(e.getAsJsonObject());
        Map<String, List<JsonObject>> lists = Map.of("tasks", db.tasks, "comments", db.comments,
                "announcements", db.announcements, "items", db.items, "shop", db.shop, "ports", db.ports);
        for (var e : lists.entrySet()) {
            if (!seed.has(e.getKey())) continue;
            for (JsonElement el : seed.getAsJsonArray(e.getKey())) {
                JsonObject o = el.getAsJsonObject();
                if (o.has("id")) db.ids.merge(e.getKey(), o.get("id").getAsInt(), Math::max);
                e.getValue().add(o);
            }
        }
        for (JsonObject t : db.tasks) {
            if (t.has("proofFile")) {
                String name = t.remove("proofFile").getAsString();
                byte[] img = null;
                if (settings.seed != null) {
                    var p = settings.seed.toAbsolutePath().getParent().resolve(name);
                    if (Files.isRegularFile(p)) img = Files.readAllBytes(p);
                } else try (InputStream in = Db.class.getResourceAsStream("/" + name)) {
                    if (in != null) img = in.readAllBytes();
                }
                if (img != null) {
                    db.proofs.put(t.get("id").getAsInt(), img);
                    t.addProperty("hasProof", true);
                }
            }
        }
        return db;
    }

    /** Adds an account from {name, pass, qq, role}; pass is kept as given (memory only). */
    public JsonObject addUser(JsonObject u) {
        if (!u.has("role")) u.addProperty("role", "member");
        if (!u.has("qq")) u.addProperty("qq", "");
        if (!u.has("account")) {
            JsonObject a = new JsonObject();
            a.addProperty("normal", 0);
            a.addProperty("special", 0);
            u.add("account", a);
        }
        users.put(key(str(u, "name")), u);
        return u;
    }

    public JsonObject findUser(String name) { return name == null ? null : users.get(key(name)); }

    public static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    public int nextId(String kind) { return ids.merge(kind, 1, Integer::sum); }

    public static String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

    /** Display date used by announcements, notices, ledgers and exchange rows: 2025-05-01 12:34. */
    public static String date() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); }

    /** Appends an audit row for an admin write. */
    public void audit(String admin, String action, String detail) {
        JsonObject a = new JsonObject();
        a.addProperty("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HH:mm")));
        a.addProperty("admin", admin);
        a.addProperty("action", action);
        a.addProperty("detail", detail);
        audit.add(0, a);
    }

    public static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    /** {field: value} as a reply object. */
    public static JsonObject reply(String field, JsonElement value) {
        JsonObject o = Server.ok();
        o.add(field, value);
        return o;
    }
}

// Stand-in backend, part 1 (the mod's own server cannot be had): accounts, login and password reset,
// admin login and the back office's users, roles, tags, country kings/admins and audit log.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.Map;

final class Accounts {
    private Accounts() {}

    /** Characters a name may not hold: the profile screen's set plus what breaks or splits the client's raw paths. */
    private static final String BAD = ".*[<>&\"'`\\\\/?#%^{}|\\s].*";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> KINDS = Map.of("category", "分类", "level", "级别", "country", "国家");

    static void register(Server s) {
        Db db = s.db;
        s.route("POST", "/api/player/login", r -> {
            JsonObject u = db.findUser(r.str("name").trim());
            if (u == null || !Db.str(u, "pass").equals(r.str("pass"))) throw new Server.Fail(400, "账号或密码错误");
            return login(db, u);
        });
        s.route("POST", "/api/register", r -> {
            String name = checkName(db, r.str("name").trim(), null);
            checkPass(r.str("pass"));
            JsonObject u = new JsonObject();
            u.addProperty("name", name);
            u.addProperty("pass", r.str("pass"));
            u.addProperty("qq", checkQq(r.str("qq")));
            return login(db, db.addUser(u));
        });
        s.route("POST", "/api/player/forgot", r -> {
            JsonObject u = db.findUser(r.str("name").trim());
            if (u == null || !Db.str(u, "qq").equals(r.str("qq").trim())) throw new Server.Fail(400, "昵称与注册 QQ 不匹配");
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            u.addProperty("resetCode", code);
            u.addProperty("resetUntil", System.currentTimeMillis() + 10 * 60_000);
            System.out.println("[mail] reset code for " + Db.str(u, "name") + " (" + Db.str(u, "qq") + "@qq.com): " + code);
            return null;
        });
        s.route("POST", "/api/player/reset", r -> {
            JsonObject u = db.findUser(r.str("name").trim());
            if (u == null || !u.has("resetCode") || !Db.str(u, "resetCode").equals(r.str("code").trim())
                    || u.get("resetUntil").getAsLong() < System.currentTimeMillis())
                throw new Server.Fail(400, "验证码错误或已过期");
            checkPass(r.str("next"));
            u.addProperty("pass", r.str("next"));
            u.remove("resetCode");
            u.remove("resetUntil");
            return null;
        });
        s.route("GET", "/api/me", r -> me(db, r.user()));
        s.route("PUT", "/api/users/me/qq", r -> {
            r.user().addProperty("qq", checkQq(r.str("qq")));
            return null;
        });
        s.route("PUT", "/api/users/me/name", r -> {
            JsonObject u = r.user();
            String old = Db.str(u, "name"), name = checkName(db, r.str("name").trim(), u);
            db.users.remove(Db.key(old));
            u.addProperty("name", name);
            db.users.put(Db.key(name), u);
            moveName(db, old, name);
            return Db.reply("name", new JsonPrimitive(name));
        });
        s.route("PUT", "/api/users/me/pass", r -> {
            JsonObject u = r.user();
            if (!Db.str(u, "pass").equals(r.str("old"))) throw new Server.Fail(403, "旧密码错误");
            checkPass(r.str("next"));
            u.addProperty("pass", r.str("next"));
            return null;
        });
        s.route("GET", "/api/players", r -> {
            JsonArray a = new JsonArray();
            db.users.values().forEach(u -> a.add(Db.str(u, "name")));
            return Db.reply("users", a);
        });

        s.route("POST", "/api/admin/login", r -> {
            String user = r.str("user").trim(), pass = r.str("pass"), name = null;
            if (!db.settings.adminName.isEmpty() && db.settings.adminName.equals(user) && db.settings.adminPass.equals(pass))
                name = user;
            JsonObject u = db.findUser(user);
            if (name == null && u != null && "admin".equals(Db.str(u, "role")) && Db.str(u, "pass").equals(pass))
                name = Db.str(u, "name");
            if (name == null) throw new Server.Fail(403, "管理员账号或密码错误");
            String token = "adm-" + Db.newToken();
            db.adminTokens.put(token, name);
            return Db.reply("token", new JsonPrimitive(token));
        });
        s.route("GET", "/api/users", r -> {
            r.admin();
            JsonArray a = new JsonArray();
            for (JsonObject u : db.users.values()) {
                JsonObject o = new JsonObject();
                for (String f : new String[]{"name", "role", "qq"}) o.addProperty(f, Db.str(u, f));
                a.add(o);
            }
            return Db.reply("users", a);
        });
        s.route("PUT", "/api/users/{name}/pass", r -> {
            String admin = r.admin();
            JsonObject u = user(db, r.param(0));
            checkPass(r.str("pass"));
            u.addProperty("pass", r.str("pass"));
            db.audit(admin, "改密码", Db.str(u, "name"));
            return null;
        });
        s.route("PUT", "/api/users/{name}/role", r -> {
            String admin = r.admin();
            JsonObject u = user(db, r.param(0));
            String role = r.str("role");
            if (!db.roles.has(role)) throw new Server.Fail(400, "角色不存在：" + role);
            u.addProperty("role", role);
            db.audit(admin, "设角色", Db.str(u, "name") + " → " + role);
            return null;
        });
        s.route("PUT", "/api/users/{name}", r -> {
            String admin = r.admin();
            JsonObject u = user(db, r.param(0));
            u.addProperty("qq", checkQq(r.str("qq")));
            db.audit(admin, "改资料", Db.str(u, "name") + " QQ " + Db.str(u, "qq"));
            return null;
        });
        s.route("DELETE", "/api/users/{name}", r -> {
            String admin = r.admin();
            JsonObject u = user(db, r.param(0));
            db.users.remove(Db.key(Db.str(u, "name")));
            db.playerTokens.values().removeIf(t -> t == u);
            moveName(db, Db.str(u, "name"), null);
            db.audit(admin, "删除账号", Db.str(u, "name"));
            return null;
        });

        s.route("GET", "/api/roles", r -> Db.reply("roles", db.roles));
        s.route("POST", "/api/roles", r -> {
            String admin = r.admin(), key = r.str("name").trim();
            if (key.isEmpty() || key.length() > 30 || key.matches(BAD)) throw new Server.Fail(400, "角色ID不能为空、不超过 30 字且不含特殊字符");
            if (db.roles.has(key)) throw new Server.Fail(409, "角色已存在：" + key);
            db.roles.add(key, roleFrom(r.body, key, false));
            db.audit(admin, "新增角色", key);
            return null;
        });
        s.route("PUT", "/api/roles/{key}", r -> {
            String admin = r.admin(), key = r.param(0);
            if (!db.roles.has(key)) throw new Server.Fail(404, "角色不存在：" + key);
            db.roles.add(key, roleFrom(r.body, key, Db.str(db.roles.getAsJsonObject(key), "builtin").equals("true")));
            db.audit(admin, "修改角色", key);
            return null;
        });
        s.route("DELETE", "/api/roles/{key}", r -> {
            String admin = r.admin(), key = r.param(0);
            if (!db.roles.has(key)) throw new Server.Fail(404, "角色不存在：" + key);
            if (Db.str(db.roles.getAsJsonObject(key), "builtin").equals("true")) throw new Server.Fail(403, "内置角色不能删除");
            db.roles.remove(key);
            for (JsonObject u : db.users.values()) if (key.equals(Db.str(u, "role"))) u.addProperty("role", "member");
            db.audit(admin, "删除角色", key);
            return null;
        });

        s.route("GET", "/api/tags", r -> db.tags);
        s.route("POST", "/api/tags/{kind}", r -> {
            String admin = r.admin(), name = r.str("name").trim();
            JsonArray list = tagList(db, r.param(0));
            if (name.isEmpty() || name.length() > 12 || name.matches(BAD)) throw new Server.Fail(400, "名称不能为空、不超过 12 字且不含特殊字符");
            if (find(list, name) >= 0) throw new Server.Fail(409, "已存在：" + name);
            if (r.param(0).equals("country")) {
                JsonObject c = new JsonObject();
                c.addProperty("name", name);
                c.addProperty("king", "");
                c.add("admins", new JsonArray());
                list.add(c);
            } else list.add(name);
            db.audit(admin, "添加" + KINDS.get(r.param(0)), name);
            return null;
        });
        s.route("DELETE", "/api/tags/{kind}/{name}", r -> {
            String admin = r.admin();
            JsonArray list = tagList(db, r.param(0));
            int i = find(list, r.param(1));
            if (i < 0) throw new Server.Fail(404, "不存在：" + r.param(1));
            list.remove(i);
            db.audit(admin, "删除" + KINDS.get(r.param(0)), r.param(1));
            return null;
        });
        s.route("PUT", "/api/tags/country/{name}", r -> {
            String admin = r.admin(), king = r.str("king").trim();
            JsonObject c = country(db, r.param(0));
            if (!king.isEmpty()) king = Db.str(user(db, king), "name");
            c.addProperty("king", king);
            db.audit(admin, "设国王", r.param(0) + " → " + (king.isEmpty() ? "（无）" : king));
            return null;
        });
        s.route("PUT", "/api/country/{name}/admins", r -> {
            JsonObject u = r.user(), c = country(db, r.param(0));
            if (!canManage(db, u, r.param(0))) throw new Server.Fail(403, "你没有管理「" + r.param(0) + "」的权限");
            JsonArray admins = new JsonArray();
            if (r.body.has("admins") && r.body.get("admins").isJsonArray())
                for (JsonElement e : r.body.getAsJsonArray("admins")) {
                    String n = e.isJsonPrimitive() ? e.getAsString() : e.toString();
                    JsonObject a = db.findUser(n);
                    if (a == null) throw new Server.Fail(400, "玩家不存在：" + n);
                    if (!admins.contains(a.get("name"))) admins.add(Db.str(a, "name"));
                }
            if (admins.size() > 10) throw new Server.Fail(400, "国家管理员最多 10 人");
            c.add("admins", admins);
            StringBuilder names = new StringBuilder();
            for (JsonElement a : admins) names.append(names.length() == 0 ? "" : "、").append(a.getAsString());
            db.audit(Db.str(u, "name"), "任命国家管理员", r.param(0) + "：" + names);
            return null;
        });
        s.route("GET", "/api/audit", r -> {
            r.admin();
            return Db.reply("rows", Db.array(db.audit));
        });
    }

    /** The user's role definition with manageCountries widened by the countries they are king or appointed admin of. */
    static JsonObject roleDef(Db db, JsonObject user) {
        JsonObject role = db.roles.has(Db.str(user, "role")) ? db.roles.getAsJsonObject(Db.str(user, "role")) : db.roles.getAsJsonObject("member");
        JsonObject def = role == null ? new JsonObject() : role.deepCopy();
        if (!def.has("label")) def.addProperty("label", Db.str(user, "role"));
        if (!def.has("types")) def.add("types", new JsonArray());
        JsonArray manage = def.has("manageCountries") ? def.getAsJsonArray("manageCountries") : new JsonArray();
        String key = Db.key(Db.str(user, "name"));
        for (JsonElement e : db.tags.getAsJsonArray("countries")) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            boolean mine = key.equals(Db.key(Db.str(c, "king")));
            if (c.has("admins")) for (JsonElement a : c.getAsJsonArray("admins")) mine |= key.equals(Db.key(a.getAsString()));
            if (mine && !manage.contains(c.get("name"))) manage.add(c.get("name"));
        }
        def.add("manageCountries", manage);
        return def;
    }

    /** Role admin, or the country is among the user's effective manageCountries (mirrors Session.canManage). */
    static boolean canManage(Db db, JsonObject user, String country) {
        if ("admin".equals(Db.str(user, "role"))) return true;
        if (country == null || country.isEmpty()) return false;
        for (JsonElement e : roleDef(db, user).getAsJsonArray("manageCountries")) if (country.equals(e.getAsString())) return true;
        return false;
    }

    private static JsonObject me(Db db, JsonObject u) {
        JsonObject o = new JsonObject();
        for (String f : new String[]{"name", "role", "qq"}) o.addProperty(f, Db.str(u, f));
        o.add("account", u.get("account").deepCopy());
        o.add("roleDef", roleDef(db, u));
        return o;
    }

    private static JsonObject login(Db db, JsonObject u) {
        String token = Db.newToken();
        db.playerTokens.put(token, u);
        JsonObject o = me(db, u);
        o.addProperty("token", token);
        return o;
    }

    private static JsonObject user(Db db, String name) {
        JsonObject u = db.findUser(name);
        if (u == null) throw new Server.Fail(404, "玩家不存在：" + name);
        return u;
    }

    private static String checkName(Db db, String name, JsonObject self) {
        if (name.isEmpty() || name.length() > 20) throw new Server.Fail(400, "昵称不能为空且不超过 20 字");
        if (name.matches(BAD)) throw new Server.Fail(400, "昵称不能包含特殊字符");
        JsonObject other = db.findUser(name);
        if (other != null && other != self) throw new Server.Fail(409, "该昵称已被注册");
        return name;
    }

    private static void checkPass(String pass) {
        if (pass.length() < 4) throw new Server.Fail(400, "密码至少 4 位");
    }

    private static String checkQq(String qq) {
        if (!qq.trim().matches("\\d{5,12}")) throw new Server.Fail(400, "联系 QQ 应为 5-12 位数字");
        return qq.trim();
    }

    /** Moves a player's name on tasks and countries after a rename; next == null (account deleted) drops it from countries. */
    private static void moveName(Db db, String old, String next) {
        String k = Db.key(old);
        if (next != null) for (JsonObject t : db.tasks) {
            for (String f : new String[]{"issuer", "accepter"}) if (k.equals(Db.key(Db.str(t, f)))) t.addProperty(f, next);
            if (t.has("helpers") && t.get("helpers").isJsonArray()) {
                JsonArray h = t.getAsJsonArray("helpers");
                for (int i = 0; i < h.size(); i++) if (k.equals(Db.key(h.get(i).getAsString()))) h.set(i, new JsonPrimitive(next));
            }
        }
        for (JsonElement e : db.tags.getAsJsonArray("countries")) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            if (k.equals(Db.key(Db.str(c, "king")))) c.addProperty("king", next == null ? "" : next);
            JsonArray admins = new JsonArray();
            if (c.has("admins")) for (JsonElement a : c.getAsJsonArray("admins"))
                if (!k.equals(Db.key(a.getAsString()))) admins.add(a);
                else if (next != null) admins.add(next);
            c.add("admins", admins);
        }
    }

    private static JsonObject roleFrom(JsonObject b, String key, boolean builtin) {
        JsonObject d = new JsonObject();
        String label = Db.str(b, "label").trim();
        d.addProperty("label", label.isEmpty() ? key : label);
        d.add("types", strings(b, "types"));
        for (String f : new String[]{"autoApprove", "contribNormal", "contribSpecial"}) d.addProperty(f, Db.str(b, f).equals("true"));
        d.add("manageCountries", strings(b, "manageCountries"));
        d.addProperty("builtin", builtin);
        return d;
    }

    private static JsonArray strings(JsonObject b, String field) {
        JsonArray out = new JsonArray();
        if (b.has(field) && b.get(field).isJsonArray())
            for (JsonElement e : b.getAsJsonArray(field))
                if (e.isJsonPrimitive() && !e.getAsString().isBlank() && !out.contains(new JsonPrimitive(e.getAsString().trim())))
                    out.add(e.getAsString().trim());
        return out;
    }

    private static JsonArray tagList(Db db, String kind) {
        String list = switch (kind) { case "category" -> "categories"; case "level" -> "levels"; case "country" -> "countries"; default -> null; };
        if (list == null) throw new Server.Fail(404, "未知标签类型：" + kind);
        return db.tags.getAsJsonArray(list);
    }

    /** Index of a tag by name (a string, or a country object's name), or -1. */
    private static int find(JsonArray list, String name) {
        for (int i = 0; i < list.size(); i++) {
            JsonElement e = list.get(i);
            if (name.equals(e.isJsonObject() ? Db.str(e.getAsJsonObject(), "name") : e.getAsString())) return i;
        }
        return -1;
    }

    private static JsonObject country(Db db, String name) {
        JsonArray list = db.tags.getAsJsonArray("countries");
        int i = find(list, name);
        if (i < 0) throw new Server.Fail(404, "国家不存在：" + name);
        return list.get(i).getAsJsonObject();
    }
}

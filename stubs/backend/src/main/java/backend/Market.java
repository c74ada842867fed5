// Stand-in backend, part 3 (replaces the mod's own backend for these endpoints): offline private messages,
// the player-shop price board and ports, the mod version with its jar download, and the site's front page.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Market {
    private Market() {}

    static void register(Server s) {
        Db db = s.db;
        db.shop.replaceAll(e -> entry(e, Db.str(e, "by")));

        s.route("POST", "/api/pm/send", r -> {
            JsonObject me = r.user(), to = db.findUser(r.str("to"));
            if (to == null) throw new Server.Fail(404, "玩家不存在：" + r.str("to"));
            if (r.str("text").isBlank()) throw new Server.Fail(400, "消息不能为空");
            JsonObject m = new JsonObject();
            m.addProperty("id", db.nextId("pms"));
            m.addProperty("from", Db.str(me, "name"));
            m.addProperty("to", Db.str(to, "name"));
            m.addProperty("text", r.str("text"));
            m.addProperty("ts", System.currentTimeMillis());
            m.addProperty("delivered", false);
            db.pms.add(m);
            return null;
        });
        s.route("GET", "/api/pm/pull", r -> {
            String me = Db.key(Db.str(r.user(), "name"));
            JsonArray out = new JsonArray();
            for (JsonObject m : db.pms) {
                if (m.get("delivered").getAsBoolean() || !Db.key(Db.str(m, "to")).equals(me)) continue;
                m.addProperty("delivered", true);
                JsonObject o = new JsonObject();
                for (String f : List.of("from", "text", "ts")) o.add(f, m.get(f));
                out.add(o);
            }
            return Db.reply("messages", out);
        });

        s.route("POST", "/api/shop/report", r -> {
            String by = Db.str(r.user(), "name");
            if (r.body.has("entries") && r.body.get("entries").isJsonArray())
                for (JsonElement el : r.body.getAsJsonArray("entries")) {
                    if (!el.isJsonObject() || Db.str(el.getAsJsonObject(), "goods").isBlank()) continue;
                    JsonObject e = entry(el.getAsJsonObject(), by);
                    e.addProperty("ts", System.currentTimeMillis());   // server time, so delta's since/maxTs hold
                    db.shop.removeIf(o -> spot(o).equals(spot(e)));
                    db.shop.add(e);
                }
            JsonObject o = Server.ok();
            o.addProperty("total", db.shop.size());
            return o;
        });
        s.route("GET", "/api/shop/stats", r -> {
            int inStock = 0, sell = 0, withOwner = 0;
            double sum = 0;
            for (JsonObject e : db.shop) {
                if (!e.get("oos").getAsBoolean()) inStock++;
                if (!buy(e)) sell++;
                if (!Db.str(e, "owner").isBlank()) withOwner++;
                sum += e.get("price").getAsDouble();
            }
            Map<String, JsonObject> groups = group(db.shop);
            List<JsonObject> top = new ArrayList<>(groups.values());
            top.sort((a, b) -> count(b) - count(a));
            JsonArray topArr = new JsonArray();
            for (JsonObject g : top.subList(0, Math.min(10, top.size()))) {
                JsonObject t = new JsonObject();
                t.addProperty("goods", Db.str(g, "goods"));
                t.addProperty("count", count(g));
                t.addProperty("minSell", (int) g.get("minSell").getAsDouble());
                t.addProperty("maxBuy", (int) g.get("maxBuy").getAsDouble());
                topArr.add(t);
            }
            JsonObject o = new JsonObject();
            o.addProperty("total", db.shop.size());
            o.addProperty("inStock", inStock);
            o.addProperty("oos", db.shop.size() - inStock);
            o.addProperty("sell", sell);
            o.addProperty("buy", db.shop.size() - sell);
            o.addProperty("goods", groups.size());
            o.addProperty("withOwner", withOwner);
            o.addProperty("avgPrice", db.shop.isEmpty() ? 0 : (int) (sum / db.shop.size()));
            o.add("top", topArr);
            return o;
        });
        s.route("GET", "/api/shop/search", r -> {
            String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            boolean exact = "1".equals(r.query.get("exact"));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject e : db.shop) if (matches(e, q, exact)) out.add(e);
            return Db.reply("entries", Db.array(out));
        });
        s.route("GET", "/api/shop/grouped", r -> {
            String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject e : db.shop) if (matches(e, q, false)) hits.add(e);
            JsonObject o = Db.reply("items", Db.array(sorted(group(hits))));
            o.addProperty("maxTs", maxTs(db.shop));
            o.addProperty("shops", shops(db.shop));
            return o;
        });
        s.route("GET", "/api/shop/delta", r -> {
            long since = parse(r.query.get("since")), total = parse(r.query.get("total"));
            Set<String> changed = new HashSet<>();
            for (JsonObject e : db.shop) if (e.get("ts").getAsLong() > since) changed.add(Db.str(e, "goods"));
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject g : sorted(group(db.shop))) if (changed.contains(Db.str(g, "goods"))) items.add(g);
            int shops = shops(db.shop);
            JsonObject o = Db.reply("items", Db.array(items));
            o.addProperty("maxTs", maxTs(db.shop));
            o.addProperty("total", shops);
            o.addProperty("full", since <= 0 || total > 0 && total != shops);
            return o;
        });
        s.route("GET", "/api/ports", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject p : db.ports) {
                JsonObject o = new JsonObject();
                o.addProperty("name", Db.str(p, "name"));
                o.addProperty("x", p.has("x") ? p.get("x").getAsInt() : 0);
                o.addProperty("z", p.has("z") ? p.get("z").getAsInt() : 0);
                out.add(o);
            }
            return Db.reply("ports", out);
        });

        s.route("GET", "/api/mod/version", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("version", s.settings.modVersion);
            o.addProperty("url", s.settings.modJar == null ? "" : s.baseUrl() + "/download/" + s.settings.modJar.getFileName());
            o.addProperty("notes", s.settings.modNotes);
            o.addProperty("delay", s.settings.modDelay);
            return o;
        });
        s.route("GET", "/download/{file}", r -> {
            if (s.settings.modJar == null || !r.param(0).equals(s.settings.modJar.getFileName().toString())
                    || !Files.isRegularFile(s.settings.modJar)) throw new Server.Fail(404, "文件不存在：" + r.param(0));
            return new Server.Binary("application/java-archive", Files.readAllBytes(s.settings.modJar));
        });
        s.route("GET", "/", r -> new Server.Binary("text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<title>DaldaVik 冒险者公会</title></head><body><h1>DaldaVik 冒险者公会</h1><p>公会任务板官网"
                + (s.settings.modVersion.isEmpty() ? "" : " · 模组最新版本 " + s.settings.modVersion)
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8)));
    }

    /** A shop entry with every field the client reads, from a seed row or a reported one. */
    private static JsonObject entry(JsonObject src, String by) {
        JsonObject e = new JsonObject();
        e.addProperty("goods", Db.str(src, "goods").trim());
        e.addProperty("price", num(src, "price").doubleValue());
        e.addProperty("qty", num(src, "qty").intValue());
        e.addProperty("owner", Db.str(src, "owner"));
        e.addProperty("kind", "收购".equals(Db.str(src, "kind")) ? "收购" : "出售");
        e.addProperty("dim", Db.str(src, "dim"));
        e.addProperty("oos", "true".equals(Db.str(src, "oos")));
        e.addProperty("ts", num(src, "ts").longValue());
        for (String f : List.of("x", "y", "z")) e.addProperty(f, num(src, f).intValue());
        e.addProperty("by", by);
        return e;
    }

    private static Number num(JsonObject o, String field) {
        try { return o.has(field) ? o.get(field).getAsNumber() : 0; } catch (Exception ex) { return 0; }
    }

    private static long parse(String v) {
        try { return v == null ? 0 : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static boolean buy(JsonObject e) { return "收购".equals(Db.str(e, "kind")); }

    /** Upsert key of a report: one shop's offer of one goods. */
    private static String spot(JsonObject e) {
        return String.join("|", Db.str(e, "owner"), Db.str(e, "goods"), Db.str(e, "kind"), Db.str(e, "x"),
                Db.str(e, "y"), Db.str(e, "z"), Db.str(e, "dim"));
    }

    /** Blank q matches all; else goods (or owner) contains q, or with exact the goods equals q, ignoring case. */
    private static boolean matches(JsonObject e, String q, boolean exact) {
        String goods = Db.str(e, "goods").toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return true;
        if (exact) return goods.equals(q);
        return goods.contains(q) || Db.str(e, "owner").toLowerCase(Locale.ROOT).contains(q);
    }

    /** Groups by goods as the client's ShopLog.groupOf does: cheapest sell with its position, best buy, counts, stock. */
    private static Map<String, JsonObject> group(List<JsonObject> entries) {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        for (JsonObject e : entries) {
            String goods = Db.str(e, "goods");
            if (goods.isBlank()) continue;
            JsonObject g = map.computeIfAbsent(goods, k -> {
                JsonObject n = new JsonObject();
                n.addProperty("goods", k);
                for (String f : List.of("minSell", "maxBuy", "sell", "buy", "qty", "x", "y", "z")) n.addProperty(f, 0);
                return n;
            });
            double price = e.get("price").getAsDouble();
            if (buy(e)) {
                g.addProperty("buy", g.get("buy").getAsInt() + 1);
                g.addProperty("maxBuy", Math.max(g.get("maxBuy").getAsDouble(), price));
            } else {
                g.addProperty("sell", g.get("sell").getAsInt() + 1);
                g.addProperty("qty", g.get("qty").getAsLong() + Math.max(0, e.get("qty").getAsInt()));
                double min = g.get("minSell").getAsDouble();
                if (min <= 0 || price < min) {
                    g.addProperty("minSell", price);
                    for (String f : List.of("x", "y", "z")) g.add(f, e.get(f));
                }
            }
        }
        return map;
    }

    /** Cheapest sell first; goods with no sell price last. */
    private static List<JsonObject> sorted(Map<String, JsonObject> groups) {
        List<JsonObject> out = new ArrayList<>(groups.values());
        out.sort((a, b) -> Double.compare(minSell(a), minSell(b)));
        return out;
    }

    private static double minSell(JsonObject g) {
        double m = g.get("minSell").getAsDouble();
        return m <= 0 ? Double.MAX_VALUE : m;
    }

    private static int count(JsonObject g) { return g.get("sell").getAsInt() + g.get("buy").getAsInt(); }

    private static long maxTs(List<JsonObject> entries) {
        long max = 0;
        for (JsonObject e : entries) max = Math.max(max, e.get("ts").getAsLong());
        return max;
    }

    /** Shop count: distinct owner and position. */
    private static int shops(List<JsonObject> entries) {
        Set<String> set = new HashSet<>();
        for (JsonObject e : entries)
            set.add(String.join("|", Db.str(e, "owner"), Db.str(e, "dim"), Db.str(e, "x"), Db.str(e, "y"), Db.str(e, "z")));
        return set.size();
    }
}

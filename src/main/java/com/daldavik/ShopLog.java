/*
 * Keeps a local list of player shop sightings, loaded once from a JSON file, and uploads the ones
 * the server has not yet confirmed in batches of up to 50. It also queries the server for stats,
 * searches, grouped summaries and deltas, and caches some of those replies in separate files. The
 * local reads go through load() first and share the static LIST under the class lock. Server calls
 * hand their result to a callback. Parsed groups are delivered through ClientQueue, and the static
 * fields lastMaxTs, lastShops and lastNeedFull hold whatever the most recent delta or grouped
 * reply reported.
 */
package com.daldavik;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * 玩家商铺日志：记录地图商店，按商品分组查价。
 * 数据上传 /api/shop/report，并可从服务器按商品查询。
 */
public final class ShopLog {
    private ShopLog() {}

    /**
     * Resolved inside the config directory by Store.config unless testFile is set.
     */
    private static final String FILE = "daldavik-shops.json";
    /**
     * The in-memory records; load() fills it once and the readers below filter or copy it.
     */
    private static final List<Entry> LIST = new ArrayList<>();
    /**
     * Bumped only by clearLocal and clear, so a caller holding an old value can tell the list was
     * reset.
     */
    private static int version = 0;
    /**
     * Never reset, so the file is read at most once per process.
     */
    private static boolean loaded = false;
    /**
     * Last computed count of dirty entries; pending() overwrites it with a fresh count, while
     * clear() only increments it.
     */
    private static int unsynced = 0;
    /** 设置后代替配置目录下的存档文件。 */
    public static Path testFile;

    /**
     * One observed shop; Gson writes these to the file as-is. The kind "收购" is treated as a buy
     * everywhere below, and any other value as a sell. The dirty flag means the server has not
     * confirmed this entry yet.
     */
    public static final class Entry {
        public String goods = "";
        public double price;
        public int qty;
        public String owner = "";
        public String by = "";        // 上报人
        public String kind = "出售";
        public String dim = "";
        public int x, y, z;
        public long time;
        public boolean oos;
        /**
         * New entries start out pending upload.
         */
        public boolean dirty = true;
    }

    /**
     * A non-null testFile takes priority over the config file.
     */
    private static Path file() {
        if (testFile != null) return testFile;
        return Store.config(FILE);
    }

    /**
     * Runs three passes: read the file, re-mark dimensionless synced entries, and drop system
     * shops. Each pass swallows its own errors, so a bad file just leaves the list empty.
     */
    public static synchronized void load() {
        if (loaded) return;
        // Set before reading, so a failed or corrupt read is not retried on the next call.
        loaded = true;
        try {
            String s = Store.readOrRecover(file());
            if (s != null) {
                // The TypeToken keeps the element type, which erasure would otherwise lose, so
                // Gson builds Entry objects rather than maps.
                List<Entry> data = Store.GSON.fromJson(s, new TypeToken<List<Entry>>() {}.getType());
                if (data != null) LIST.addAll(data);
            }
        } catch (Exception ignored) {}
        // dim 为空的已同步条目重新标为待上报
        try {
            boolean migrated = false;
            for (Entry s : LIST) {
                // Synced entries with no dimension become dirty again so that the next upload
                // resends them; the file is rewritten only if at least one changed.
                if ((s.dim == null || s.dim.isEmpty()) && !s.dirty) { s.dirty = true; migrated = true; }
            }
            if (migrated) save();
        } catch (Exception ignored) {}
        // 移除系统/服务器店铺
        try {
            // removeIf returns true only when something was removed, so the file is rewritten only
            // in that case.
            if (LIST.removeIf(s -> isSystemShop(s.owner))) save();
        } catch (Throwable ignored) {}
    }

    /**
     * Rewrites the whole list on every call; no incremental writes.
     */
    private static synchronized void save() {
        Store.save(file(), Store.GSON.toJson(LIST));
    }

    public static synchronized int version() { return version; }
    /**
     * Returns a new list so callers cannot change LIST, but the Entry objects are the same ones.
     */
    public static synchronized List<Entry> all() { load(); return new ArrayList<>(LIST); }
    /** 只清内存和本地文件，不通知服务器。 */
    public static synchronized void clearLocal() { load(); LIST.clear(); version++; save(); Store.flush(file()); }
    /** 清空本地记录并计入未同步数。 */
    public static synchronized void clear() { load(); LIST.clear(); version++; unsynced++; save(); }
    /** 未同步（待上传）条数——本地采集了但还没传到服务器。 */
    public static synchronized int pending() {
        // Counts dirty entries and stores the result in unsynced, replacing any value set by
        // clear().
        load(); int n = 0; for (Entry e : LIST) if (e.dirty) n++; unsynced = n; return n;
    }
    /** 手动"立即同步"：确保已加载后上传。 */
    public static void uploadNow() { load(); upload(); }
    /**
     * Guards against overlapping requests; both callback branches clear it.
     */
    private static boolean uploading = false;
    /**
     * Example: 120 dirty entries are sent as 50, 50 and then 20, in three chained requests.
     */
    private static final int UPLOAD_BATCH = 50;

    /** 分段上传脏条目到 /api/shop/report。
     *  一次只传一批，服务端确认后再清该批 dirty；还有剩余时自动续传下一批直到传完。
     *  请求进行中不重入。 */
    public static void upload() {
        // 只有登录后才上传
        if (!Session.isLoggedIn() || uploading) return;
        load();
        List<Entry> batch = new ArrayList<>();
        // Takes the first dirty entries in list order and stops once the batch holds UPLOAD_BATCH
        // of them.
        for (Entry e : LIST) {
            if (!e.dirty) continue;
            batch.add(e);
            if (batch.size() >= UPLOAD_BATCH) break;
        }
        // When nothing is dirty, the counter is zeroed and no request is made.
        if (batch.isEmpty()) { unsynced = 0; return; }
        // The payload leaves out by and dirty, sends time under the key ts, and turns a null dim
        // into "".
        JsonArray arr = new JsonArray();
        for (Entry e : batch) {
            JsonObject o = new JsonObject();
            o.addProperty("goods", e.goods);
            o.addProperty("price", e.price);
            o.addProperty("qty", e.qty);
            o.addProperty("owner", e.owner);
            o.addProperty("kind", e.kind);
            o.addProperty("dim", e.dim == null ? "" : e.dim);
            o.addProperty("oos", e.oos);
            o.addProperty("ts", e.time);
            o.addProperty("x", e.x);
            o.addProperty("y", e.y);
            o.addProperty("z", e.z);
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("entries", arr);
        // Set before posting, so a second call while this request runs returns at the guard.
        uploading = true;
        // Records the attempt time even when the request later fails.
        lastUploadAt = System.currentTimeMillis();
        Api.post("/api/shop/report", root, r -> {
            if (r.ok) {
                // 服务端已确认记录这一批 → 才清它们的 dirty，剩下仍待上传
                for (Entry e : batch) e.dirty = false;
                save();
                unsynced = pending();
                // Stays -1 when the reply has no total, and the total is shown only when it is
                // positive.
                int total = r.json != null && r.json.has("total") ? r.json.get("total").getAsInt() : -1;
                if (unsynced > 0)
                    lastSync = "已上传 " + batch.size() + " 条，还剩 " + unsynced + " 条，继续传…";
                else
                    lastSync = "已全部同步" + (total > 0 ? "（服务器共 " + total + " 条）" : "");
                uploading = false;
                // The flag is cleared first; otherwise the queued upload() would stop at the guard
                // and the remaining batches would never be sent.
                if (unsynced > 0) ClientQueue.post(() -> upload());
            } else {
                // On failure every entry keeps its dirty flag, so the same batch is picked again
                // on the next upload().
                uploading = false;
                unsynced = pending();
                lastSync = "上传失败：" + r.message() + "（数据保留在本地，稍后自动重试）";
            }
        });
    }
    /** 上次发起上传的时间戳（0=尚未上传）。 */
    public static volatile long lastUploadAt = 0;

    /** 上传状态文案。 */
    public static String lastSync = "";

    /** 服务器总览统计与排行（来自 /api/shop/stats）。 */
    public static final class Stats {
        /**
         * Each field comes from the stats reply by the same key and is 0 when that key is absent.
         */
        public int total, inStock, oos, sell, buy, goods, withOwner, avgPrice;
        /** top: {goods,count,minSell,maxBuy}，全部为字符串。 */
        public final List<String[]> top = new ArrayList<>();
    }

    /**
     * Always calls cb; on failure it receives a Stats with all zeros and an empty top list.
     */
    public static void fetchStats(Consumer<Stats> cb) {
        Api.get("/api/shop/stats", r -> {
            Stats s = new Stats();
            if (r.ok) {
                s.total = r.json.has("total") ? r.json.get("total").getAsInt() : 0;
                s.inStock = r.json.has("inStock") ? r.json.get("inStock").getAsInt() : 0;
                s.oos = r.json.has("oos") ? r.json.get("oos").getAsInt() : 0;
                s.sell = r.json.has("sell") ? r.json.get("sell").getAsInt() : 0;
                s.buy = r.json.has("buy") ? r.json.get("buy").getAsInt() : 0;
                s.goods = r.json.has("goods") ? r.json.get("goods").getAsInt() : 0;
                s.withOwner = r.json.has("withOwner") ? r.json.get("withOwner").getAsInt() : 0;
                s.avgPrice = r.json.has("avgPrice") ? r.json.get("avgPrice").getAsInt() : 0;
                if (r.json.has("top")) {
                    for (JsonElement el : r.json.getAsJsonArray("top")) {
                        if (!el.isJsonObject()) continue;
                        JsonObject o = el.getAsJsonObject();
                        // Numbers are read as ints and turned into strings, so a count of 12 is
                        // stored as "12".
                        s.top.add(new String[]{
                            o.has("goods") ? o.get("goods").getAsString() : "",
                            String.valueOf(o.has("count") ? o.get("count").getAsInt() : 0),
                            String.valueOf(o.has("minSell") ? o.get("minSell").getAsInt() : 0),
                            String.valueOf(o.has("maxBuy") ? o.get("maxBuy").getAsInt() : 0)});
                    }
                }
            }
            cb.accept(s);
        });
    }

    /** 服务器查询（/api/shop/search），转成本地 Entry 列表。 */
    public static void searchServer(String goods, Consumer<List<Entry>> cb) {
        // Same as the three-argument form with exact set to false.
        searchServer(goods, false, cb);
    }
    /** exact=true 时在有查询词的情况下附加 exact=1。 */
    public static void searchServer(String goods, boolean exact, Consumer<List<Entry>> cb) {
        String path = "/api/shop/search";
        // For a blank or null query no q is sent, and exact is ignored; URLEncoder turns a space
        // into "+".
        if (goods != null && !goods.isBlank())
            path += "?q=" + URLEncoder.encode(goods, StandardCharsets.UTF_8) + (exact ? "&exact=1" : "");
        Api.get(path, r -> {
            List<Entry> list = new ArrayList<>();
            if (r.ok) {
                for (JsonElement el : r.array("entries")) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    // These entries are not added to LIST, so upload never sees them; dim stays ""
                    // and dirty keeps its default.
                    Entry s = new Entry();
                    s.goods = o.has("goods") ? o.get("goods").getAsString() : "";
                    s.price = o.has("price") ? o.get("price").getAsDouble() : 0;
                    s.qty = o.has("qty") ? o.get("qty").getAsInt() : 0;
                    s.owner = o.has("owner") ? o.get("owner").getAsString() : "";
                    // A missing kind counts as a sell, matching the default in Entry.
                    s.kind = o.has("kind") ? o.get("kind").getAsString() : "出售";
                    s.x = o.has("x") ? o.get("x").getAsInt() : 0;
                    s.y = o.has("y") ? o.get("y").getAsInt() : 0;
                    s.z = o.has("z") ? o.get("z").getAsInt() : 0;
                    s.by = o.has("by") ? o.get("by").getAsString() : "";
                    s.time = o.has("ts") ? o.get("ts").getAsLong() : 0;
                    // A missing oos is read as in stock.
                    s.oos = o.has("oos") && o.get("oos").getAsBoolean();
                    list.add(s);
                }
            }
            // Always calls cb; a failed request yields an empty list, not null.
            cb.accept(list);
        });
    }

    /** 统计签名：total|inStock|sell|buy|goods|avgPrice（失败回调 null）。 */
    public static void fetchStatsSig(Consumer<String> cb) {
        // Reads the same endpoint as fetchStats but reduces the reply to one comparable string.
        // Example: total 120, inStock 100, sell 80, buy 40, goods 30, avgPrice 15 gives
        // "120|100|80|40|30|15". A change in only oos or withOwner leaves the string the same.
        Api.get("/api/shop/stats", r -> {
            // null is kept for failure so a caller can tell it apart from any real signature.
            if (!r.ok || r.json == null) { cb.accept(null); return; }
            try {
                String sig = numOf(r.json, "total") + "|" + numOf(r.json, "inStock") + "|" + numOf(r.json, "sell") + "|" + numOf(r.json, "buy") + "|" + numOf(r.json, "goods") + "|" + numOf(r.json, "avgPrice");
                cb.accept(sig);
            } catch (Throwable t) { cb.accept(null); }
        });
    }

    /**
     * Shared by fetchDelta and buildGrouped; the reply that parsed last decides these values.
     */
    public static long lastMaxTs = 0; // 服务端返回的 maxTs
    public static long lastShops = 0; // 服务端返回的店铺总数
    public static boolean lastNeedFull = false; // 服务端要求全量刷新

    /**
     * Missing keys, JSON null and unreadable values all give 0; fractions are cut off, so 12.9
     * becomes 12.
     */
    private static long numOf(JsonObject o, String key) {
        try { return o.has(key) && !o.get(key).isJsonNull() ? (long) o.get(key).getAsDouble() : 0; }
        catch (Throwable t) { return 0; }
    }

    /** 增量：GET /api/shop/delta?since=ts（可附带 total）。回调 null=失败。 */
    public static void fetchDelta(long clientTs, long clientTotal, Consumer<List<Grouped>> cb) {
        // Reset before the request, so a failed call leaves them at 0 and false.
        lastMaxTs = 0; lastShops = 0; lastNeedFull = false;
        // Example: since 1000 with a total of 57 builds "/api/shop/delta?since=1000&total=57";
        // with a total of 0 the total parameter is left off.
        String url = "/api/shop/delta?since=" + clientTs + (clientTotal > 0 ? "&total=" + clientTotal : "");
        Api.get(url, r -> {
            // null means failure; an empty list means a successful reply with no changes.
            if (!r.ok) { cb.accept(null); return; }
            List<Grouped> items = new ArrayList<>();
            try {
                // Any parse error throws away the partial items and reports null, unlike
                // buildGrouped.
                for (JsonElement el : r.array("items")) {
                    if (!el.isJsonObject()) continue;
                    items.add(parseGrouped(el.getAsJsonObject()));
                }
                if (r.json != null && r.json.has("maxTs")) lastMaxTs = r.json.get("maxTs").getAsLong();
                // Here the shop count is read from total, while buildGrouped reads it from shops.
                if (r.json != null && r.json.has("total")) lastShops = r.json.get("total").getAsLong();
                if (r.json != null && r.json.has("full") && r.json.get("full").getAsBoolean()) lastNeedFull = true;
            } catch (Throwable t) { cb.accept(null); return; }
            cb.accept(items);
        });
    }

    /** 把服务端返回的 grouped items 转为 Grouped 列表（不做 UI）。 */
    private static List<Grouped> buildGrouped(JsonObject r) {
        // On a parse error it returns the groups read so far instead of failing.
        List<Grouped> out = new ArrayList<>();
        try {
            if (r != null && r.has("items") && r.get("items").isJsonArray()) {
                for (JsonElement el : r.getAsJsonArray("items")) {
                    if (el == null || !el.isJsonObject()) continue;
                    Grouped g = parseGrouped(el.getAsJsonObject());
                    // Rows with a blank product name are dropped.
                    if (g.goods == null || g.goods.isBlank()) continue; // 空分组行不要
                    out.add(g);
                }
            }
            if (r != null && r.has("maxTs")) lastMaxTs = r.get("maxTs").getAsLong();
            if (r != null && r.has("shops")) lastShops = r.get("shops").getAsLong();
        } catch (Throwable t) {
            // 解析失败时返回已解析的部分
        }
        return out;
    }

    /**
     * The server keys sell, buy and qty map to sellCount, buyCount and totalQty; reporters stays
     * an empty set, and missing keys give 0.
     */
    private static Grouped parseGrouped(JsonObject o) {
        Grouped g = new Grouped();
        g.goods = o.has("goods") ? o.get("goods").getAsString() : "";
        g.minSell = o.has("minSell") ? o.get("minSell").getAsDouble() : 0;
        g.maxBuy = o.has("maxBuy") ? o.get("maxBuy").getAsDouble() : 0;
        g.sellCount = o.has("sell") ? o.get("sell").getAsInt() : 0;
        g.buyCount = o.has("buy") ? o.get("buy").getAsInt() : 0;
        g.totalQty = o.has("qty") ? o.get("qty").getAsLong() : 0;
        g.x = o.has("x") ? o.get("x").getAsInt() : 0;
        g.y = o.has("y") ? o.get("y").getAsInt() : 0;
        g.z = o.has("z") ? o.get("z").getAsInt() : 0;
        return g;
    }

    /** 按商品分组（服务端聚合）。失败回调 null。 */
    public static void fetchGrouped(String q, Consumer<List<Grouped>> cb) {
        // Resets only lastMaxTs; lastShops keeps its earlier value unless this reply has shops.
        lastMaxTs = 0;
        // Example: the query "ore" gives "/api/shop/grouped?q=ore&all=1", and a blank query gives
        // "/api/shop/grouped?all=1".
        String url = "/api/shop/grouped?" + (q == null || q.isBlank() ? "" : "q=" + URLEncoder.encode(q, StandardCharsets.UTF_8) + "&") + "all=1";
        Api.get(url, r -> {
            if (!r.ok) { cb.accept(null); return; }
            // 在后台线程构建列表，再经 ClientQueue 回调。
            // Parsing runs on a pool thread, and the result is handed back through ClientQueue.
            // The failure callback above runs directly instead.
            CompletableFuture
                .supplyAsync(() -> buildGrouped(r.json))
                .thenAccept(list -> ClientQueue.post(() -> cb.accept(list)));
        });
    }

    /** 把已解析的分组列表持久化到本地。 */
    public static synchronized void saveGroupedCache(List<Grouped> list) {
        // Write errors are swallowed, so the cache may silently stay stale.
        try {
            Store.save(Store.config("daldavik-shop-grouped.json"), Store.GSON.toJson(list));
        } catch (Throwable ignored) {
        }
    }

    /** 分组缓存文件的新鲜度（距上次写入 ms；文件不存在或出错返回 Long.MAX_VALUE）。 */
    public static synchronized long groupedCacheAgeMs() {
        try {
            Path f = Store.config("daldavik-shop-grouped.json");
            if (!Files.exists(f)) return Long.MAX_VALUE;
            // Math.max keeps the age from going negative when the file's time is later than the
            // clock.
            return Math.max(0, System.currentTimeMillis() - Files.getLastModifiedTime(f).toMillis());
        } catch (Throwable t) { return Long.MAX_VALUE; }
    }

    /** 读本地分组缓存。返回空列表=无缓存或读取失败。 */
    public static synchronized List<Grouped> loadGroupedCache() {
        try {
            Path f = Store.config("daldavik-shop-grouped.json");
            if (!Files.exists(f)) return new ArrayList<>();
            // Read directly with Files.readString, while the server cache below goes through
            // Store.readOrRecover.
            String s = Files.readString(f, StandardCharsets.UTF_8);
            Type t = new TypeToken<List<Grouped>>() {}.getType();
            List<Grouped> l = Store.GSON.fromJson(s, t);
            return l == null ? new ArrayList<>() : l;
        } catch (Throwable t2) {
            return new ArrayList<>();
        }
    }

    /** 服务器查询结果的本地缓存。 */
    public static synchronized void saveServerCache(List<Entry> list) {
        // Stores into its own file, separate from the local log and the grouped cache.
        try { Store.save(Store.config("daldavik-shop-server.json"), Store.GSON.toJson(list)); } catch (Throwable ignored) {}
    }
    /**
     * Returns an empty list when the file is missing, empty or unreadable.
     */
    public static synchronized List<Entry> loadServerCache() {
        try {
            Path f = Store.config("daldavik-shop-server.json");
            if (!Files.exists(f)) return new ArrayList<>();
            Type t = new TypeToken<List<Entry>>() {}.getType();
            List<Entry> l = Store.GSON.fromJson(Store.readOrRecover(f), t);
            return l == null ? new ArrayList<>() : l;
        } catch (Throwable t2) { return new ArrayList<>(); }
    }

    /** 由 Entry 列表本地聚合 Grouped（按商品名或店主过滤）。 */
    public static List<Grouped> groupOf(List<Entry> entries, String q) {
        // Works only on the list it is given, so it needs neither load() nor the lock; a null
        // query matches everything, and product or owner names match case-insensitively.
        String lq = q==null?"":q.trim().toLowerCase();
        LinkedHashMap<String,Grouped> map = new LinkedHashMap<>();
        for (Entry e : entries) {
            if (e.goods == null || e.goods.isBlank()) continue;
            if (!lq.isEmpty() && !e.goods.toLowerCase().contains(lq) && !(e.owner!=null && e.owner.toLowerCase().contains(lq))) continue;
            // Groups by the exact product string, so "Iron" and "iron" form separate groups.
            Grouped g = map.computeIfAbsent(e.goods, k -> new Grouped());
            g.goods = e.goods;
            if (g.reporters == null) g.reporters = new LinkedHashSet<>();
            if (e.by != null && !e.by.isBlank()) g.reporters.add(e.by);
            if ("收购".equals(e.kind)) {
                g.buyCount++;
                g.maxBuy = Math.max(g.maxBuy, e.price);
            } else {
                g.sellCount++;
                g.totalQty += Math.max(0, e.qty);
                // A minSell of 0 or less means unset. Example: sell prices 0 then 5 give minSell 0
                // after the first and 5 after the second. The coordinates always follow the price
                // that was just taken.
                if (g.minSell <= 0 || e.price < g.minSell) { g.minSell = e.price; g.x = e.x; g.y = e.y; g.z = e.z; }
            }
        }
        List<Grouped> out = new ArrayList<>(map.values());
        // Groups with no sell price sort as Double.MAX_VALUE, so buy-only groups come last; the
        // sort is stable, so ties keep first-seen order.
        out.sort((a,b)->Double.compare(a.minSell<=0?Double.MAX_VALUE:a.minSell, b.minSell<=0?Double.MAX_VALUE:b.minSell));
        return out;
    }

    /** 按商品分组后的概览。 */
    public static final class Grouped {
        /**
         * Also written to and read from the grouped cache file through Gson.
         */
        public String goods;
        public double minSell;      // 最低出售价
        public double maxBuy;       // 最高收购价
        /** 上报了该商品的玩家。 */
        public Set<String> reporters = new LinkedHashSet<>();
        /**
         * Number of sell entries in the group; buyCount counts the rest.
         */
        public int sellCount;
        public int buyCount;
        public long totalQty;       // 出售总库存
        /** 该商品「最低出售价」所在店铺的坐标。无出售时为 0。 */
        public int x, y, z;
    }

    /** 是否显示标缺店铺（默认 false）。 */
    public static boolean showOutOfStock = false;

    /** 按商品分组（可按商品名或店主过滤），返回概览列表。 */
    public static synchronized List<Grouped> grouped(String query) {
        // Groups the local LIST the same way as groupOf, but skips hidden entries and fills only
        // counts, minSell and maxBuy; totalQty, coordinates and reporters stay at their defaults.
        load();
        String q = query == null ? "" : query.trim().toLowerCase();
        LinkedHashMap<String, Grouped> map = new LinkedHashMap<>();
        for (Entry e : LIST) {
            if (hidden(e)) continue;
            if (!q.isEmpty() && !e.goods.toLowerCase().contains(q) && !e.owner.toLowerCase().contains(q)) continue;
            Grouped g = map.computeIfAbsent(e.goods, k -> new Grouped());
            g.goods = e.goods;
            if ("收购".equals(e.kind)) { g.buyCount++; g.maxBuy = Math.max(g.maxBuy, e.price); }
            else { g.sellCount++; if (g.minSell <= 0 || e.price < g.minSell) g.minSell = e.price; }
        }
        List<Grouped> out = new ArrayList<>(map.values());
        out.sort((a, b) -> Double.compare(a.minSell<=0?Double.MAX_VALUE:a.minSell, b.minSell<=0?Double.MAX_VALUE:b.minSell));
        return out;
    }

    /** 某商品的全部店铺（出售按价升序在前、收购按价降序在后）。 */
    public static synchronized List<Entry> ofGoods(String goods) {
        // Matches the product name exactly, ignoring case. Example: sells at 5 and 3 and buys at 2
        // and 8 come out as 3, 5, 8, 2.
        load();
        List<Entry> out = new ArrayList<>();
        for (Entry e : LIST) {
            if (hidden(e)) continue;
            if (!e.goods.equalsIgnoreCase(goods)) continue;
            out.add(e);
        }
        out.sort((a, b) -> {
            boolean ba = "收购".equals(a.kind), bb = "收购".equals(b.kind);
            if (ba != bb) return ba ? 1 : -1;
            return ba ? Double.compare(b.price, a.price) : Double.compare(a.price, b.price);
        });
        return out;
    }

    /** 搜索（按商品名或店主过滤，按价格升序）。 */
    public static synchronized List<Entry> search(String query) {
        // Sells and buys are mixed and sorted by price alone, lowest first.
        load();
        String q = query == null ? "" : query.trim().toLowerCase();
        List<Entry> out = new ArrayList<>();
        for (Entry e : LIST) {
            if (hidden(e)) continue;
            if (!q.isEmpty() && !e.goods.toLowerCase().contains(q) && !e.owner.toLowerCase().contains(q)) continue;
            out.add(e);
        }
        out.sort((a, b) -> Double.compare(a.price, b.price));
        return out;
    }

    /**
     * An entry is hidden only when it is out of stock and showOutOfStock is off.
     */
    private static boolean hidden(Entry e) { return e.oos && !showOutOfStock; }

    /** 是否为"系统/服务器"类店铺：店主名含系统/服务器类关键词。 */
    private static boolean isSystemShop(String owner) {
        // Used only by load() to drop shops. A blank owner never counts as a system shop. The
        // ASCII keywords match in any case because of the lowercasing. The last clause catches
        // short names containing "商店": "小商店" (3 characters) matches, while a 6-character name does
        // not.
        if (owner == null || owner.isBlank()) return false;
        String o = owner.toLowerCase();
        return o.contains("系统") || o.contains("服务器") || o.contains("官方") || o.contains("管理")
            || o.contains("server") || o.contains("system") || o.contains("admin")
            || (o.contains("商店") && owner.trim().length() <= 4);
    }
}

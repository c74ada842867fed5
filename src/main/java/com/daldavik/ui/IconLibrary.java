/*
 * Resolves item names to PNG icons fetched over HTTP, caches both the name index and the image
 * bytes on disk under the config directory, and draws them through a three-step fallback.
 * ensureIndex loads two JSON files in the background and fills NAME_TO_PATH. request looks up a
 * trimmed name there and starts an async download capped by INFLIGHT; it then records the texture
 * id in TEXTURES, or marks the name in FAILED. draw calls request on every frame and uses whatever
 * id is already present, so an icon shows up on a later frame once its task finishes.
 */
package com.daldavik.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.daldavik.Api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * 物品图标图库：从资源站下载索引（assets.json + zh_names.json）与物品 PNG。
 *
 * <p>索引与图片缓存到 {@code config/daldavik-icons/}（索引 24h 过期），内存中保留
 * <em>{@code Map<名称, 相对路径>}</em>；每个图标按需异步下载、解码并注册为纹理。
 *
 * <p>渲染：{@link #draw} 优先使用图库纹理；未命中时回退到原版物品渲染；
 * 再不行就用首字 + 名字散列涂底色的兜底方块。
 */
public final class IconLibrary {

    /**
     * Root for every download: the index files are fetched from BASE plus a file name, and images
     * from BASE plus a path that parse has already percent-encoded.
     */
    private static final String BASE = "https://icons.example";
    /** 图标缓存目录（config/daldavik-icons） */
    private static Path dir() {
        return FabricLoader.getInstance().getConfigDir().resolve("daldavik-icons");
    }

    // ───── 状态 ─────
    /** 中文显示名 → "/images/.../file.png" 的相对路径（用于 URL 拼接） */
    private static final Map<String, String> NAME_TO_PATH = new ConcurrentHashMap<>();
    /** 已下载并注册到 TextureManager 的中文名 → texture id */
    private static final Map<String, class_2960> TEXTURES = new ConcurrentHashMap<>();
    /**
     * Names whose download, decode or registration threw or came back empty; request never retries
     * them, since nothing removes entries.
     */
    private static final Map<String, Boolean> FAILED = new ConcurrentHashMap<>();
    /**
     * Counts image tasks started by request and not yet finished; it is incremented before queuing
     * and decremented in the task's finally, so queued tasks count toward the cap too.
     */
    private static final AtomicInteger INFLIGHT = new AtomicInteger();
    /**
     * Set only after parse walks the whole index without throwing; once it is true, ensureIndex
     * returns at once.
     */
    private static volatile boolean indexLoaded = false;
    /**
     * True while a background index load runs; it is cleared in the finally, so a failed load can
     * be retried after the one-minute gap.
     */
    private static volatile boolean indexLoading = false;
    /**
     * Spaces index attempts at least 60 000 ms apart, e.g. a failed attempt at t = 0 makes
     * ensureIndex return early until t = 60 000.
     */
    private static long lastIndexTry = 0;

    private static final String DATA_VER_FILE = "daldavik-icons/version.txt";

    private IconLibrary() {
    }

    // =============================================================
    //  索引加载
    // =============================================================

    /** 触发异步下载 assets.json + zh_names.json，并解析建立 NAME_TO_PATH。 */
    public static void ensureIndex() {
        // Repeated calls from request while names are still unknown do not start a second load on
        // top of a running one.
        if (indexLoaded || indexLoading) return;
        // 1min 内不重试
        if (System.currentTimeMillis() - lastIndexTry < 60_000) return;
        lastIndexTry = System.currentTimeMillis();
        indexLoading = true;
        Api.runAsync("icon-index", () -> {
            try {
                Files.createDirectories(dir());
                Path assetsF = dir().resolve("assets.json");
                Path zhF = dir().resolve("zh_names.json");
                // Both files share a 24-hour freshness window (24 × 3600 × 1000 = 86 400 000 ms);
                // a cached copy older than that is fetched again.
                String assets = readCacheOrDownload(assetsF, BASE + "/assets.json", 24L * 3600L * 1000L);
                String zh = readCacheOrDownload(zhF, BASE + "/zh_names.json", 24L * 3600L * 1000L);
                // If either file is unavailable from both cache and network, parsing is skipped
                // and indexLoaded stays false, so a later call retries.
                if (assets == null || zh == null) return;
                parse(assets, zh);
            } catch (Throwable ignored) {
            } finally {
                indexLoading = false;
            }
        });
    }

    /**
     * Returns the cached file if it exists and was modified less than maxAgeMs ago; otherwise it
     * downloads, writes the body over the cache, and returns it. A failed download returns null
     * and leaves a stale cache alone, and a failed write still returns the body.
     */
    private static String readCacheOrDownload(Path f, String url, long maxAgeMs) {
        try {
            if (Files.exists(f) && (System.currentTimeMillis() - Files.getLastModifiedTime(f).toMillis()) < maxAgeMs) {
                return Files.readString(f, StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {
        }
        String body = httpGet(url);
        if (body != null) {
            try { Files.writeString(f, body, StandardCharsets.UTF_8); } catch (Throwable ignored) {}
        }
        return body;
    }

    /**
     * Expects zh to be an object keyed by file name, and assets to be an array of groups whose
     * files hold file, category and optional subcategory. Each entry is indexed under the mapped
     * name, that name without spaces, and the lowercase file stem, using putIfAbsent so the first
     * entry wins any duplicate key.
     */
    private static void parse(String assets, String zh) {
        try {
            JsonObject names = JsonParser.parseString(zh).getAsJsonObject();
            JsonArray groups = JsonParser.parseString(assets).getAsJsonArray();
            for (JsonElement g : groups) {
                if (!g.isJsonObject()) continue;
                JsonObject group = g.getAsJsonObject();
                if (!group.has("files") || !group.get("files").isJsonArray()) continue;
                JsonArray files = group.getAsJsonArray("files");
                for (JsonElement fe : files) {
                    if (!fe.isJsonObject()) continue;
                    JsonObject fobj = fe.getAsJsonObject();
                    String file = fobj.has("file") ? fobj.get("file").getAsString() : "";
                    String cat = fobj.has("category") ? fobj.get("category").getAsString() : "";
                    String sub = fobj.has("subcategory") ? fobj.get("subcategory").getAsString() : "";
                    // Entries with no file or no category cannot form a path and are skipped; a
                    // missing subcategory only drops that path segment.
                    if (file.isEmpty() || cat.isEmpty()) continue;
                    String chineseName = names.has(file) ? names.get(file).getAsString() : "";
                    // Example: category blocks, no subcategory and file "iron ore.png" give
                    // /images/blocks/iron%20ore.png.
                    String path = "/images/" + enc(cat) + "/" + (sub.isEmpty() ? "" : enc(sub) + "/") + enc(file);
                    if (!chineseName.isBlank()) {
                        NAME_TO_PATH.putIfAbsent(chineseName, path);
                        NAME_TO_PATH.putIfAbsent(chineseName.replace(" ", ""), path);
                    }
                    // 也按去掉 .png 与下划线的小写文件名做索引
                    String stem = file.replaceAll("(?i)\\.png$", "").replace("_", "");
                    // Example: "Iron_Ore.PNG" becomes "ironore", so a lowercase name without
                    // underscores can still reach the image.
                    NAME_TO_PATH.putIfAbsent(stem.toLowerCase(), path);
                }
            }
            // If malformed JSON throws partway, this is skipped, but the entries added before the
            // failure stay in NAME_TO_PATH.
            indexLoaded = true;
        } catch (Throwable ignored) {
        }
    }

    private static String enc(String s) {
        // URLEncoder uses form encoding, which turns spaces into '+'; swapping that for %20 makes
        // the result valid in a URL path. A literal '+' is already encoded as %2B, so it is not
        // touched.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // =============================================================
    //  单个图标加载
    // =============================================================

    /** 异步加载物品图标到图库。多次调用幂等。 */
    public static void request(String chineseName) {
        if (chineseName == null || chineseName.isBlank()) return;
        String key = chineseName.trim();
        // A name that succeeded or failed once is never queued again, which keeps the per-frame
        // calls from draw cheap.
        if (TEXTURES.containsKey(key) || FAILED.containsKey(key)) return;
        // Up to seven tasks may run, since only counts above 6 are rejected; extra requests are
        // dropped, not queued, and come back on the next draw.
        if (INFLIGHT.get() > 6) return;

        String path = NAME_TO_PATH.get(key);
        if (path == null) {
            // 去掉空格再查一次
            path = NAME_TO_PATH.get(key.replace(" ", ""));
        }
        // An unknown name may only mean the index is not ready, so this starts a load and returns
        // without marking the name failed.
        if (path == null) {
            // 索引可能没就绪，等会儿再试
            ensureIndex();
            return;
        }

        final String finalPath = path;
        INFLIGHT.incrementAndGet();
        Api.runAsync("icon-" + key, () -> {
            try {
                byte[] png = loadPng(key, finalPath);
                if (png == null) { FAILED.put(key, true); return; }
                class_1011 img = class_1011.method_4309(new ByteArrayInputStream(png));
                // 注册到 TextureManager
                class_310 mc = class_310.method_1551();
                // The id path is the absolute hash of the trimmed name, the same number loadPng
                // uses for the cache file name.
                class_2960 id = class_2960.method_60655("daldavik", "icons/" + Math.abs(key.hashCode()));
                class_1043 tex = new class_1043(() -> "daldavik-icon", img);
                mc.method_1531().method_4616(id, tex);
                // The id is published only after registration returns, so draw never receives an
                // id from an attempt that threw.
                TEXTURES.put(key, id);
            } catch (Throwable ignored) {
                FAILED.put(key, true);
            } finally {
                INFLIGHT.decrementAndGet();
            }
        });
    }

    /** 读取磁盘缓存的图标；缺失则下载并写入缓存。 */
    private static byte[] loadPng(String key, String urlPath) {
        // Files of 100 bytes or fewer count as not an image: a short cached file triggers a fresh
        // download, and a short download returns null, which request records as a failure.
        try {
            Path imgDir = dir().resolve("img");
            // Example: a key hashing to -1234 is cached as img/1234.png.
            Path f = imgDir.resolve(Math.abs(key.hashCode()) + ".png");
            if (Files.exists(f)) {
                byte[] bs = Files.readAllBytes(f);
                if (bs.length > 100) return bs;
            }
            byte[] body = httpGetBytes(BASE + urlPath);
            if (body == null || body.length <= 100) return null;
            Files.createDirectories(f.getParent());
            Files.write(f, body);
            return body;
        } catch (Throwable t) {
            return null;
        }
    }

    // =============================================================
    //  渲染
    // =============================================================

    /** 渲染：图库 → 原物品模型 → 兜底方块。 */
    public static void draw(class_332 ctx, String chineseName, int x, int y, int size) {
        // Blank or null names go straight to the lettered square, with no request or lookup.
        if (chineseName == null || chineseName.isBlank()) {
            ItemIcons.fallback(ctx, chineseName, x, y, size);
            return;
        }
        // 1) 触发异步加载
        request(chineseName);
        // 2) 命中图库纹理
        class_2960 id = TEXTURES.get(chineseName.trim());
        // request and this lookup both key on the trimmed name, so " name " and "name" share one
        // texture.
        if (id != null) {
            try {
                // If this call throws, the item-model path below still gets a try.
                ctx.method_70845(id, x, y, 0, 0, size, size, size, size);
                return;
            } catch (Throwable ignored) {
            }
        }
        // 3) 回退到原版物品渲染
        if (ItemIcons.draw(ctx, chineseName, x, y, size / 16f)) return;
        // 4) 画一个兜底方块
        ItemIcons.fallback(ctx, chineseName, x, y, size);
    }

    // =============================================================
    //  HTTP
    // =============================================================

    private static String httpGet(String url) {
        // Decodes the body as UTF-8, whatever charset the server declares.
        byte[] data = httpGetBytes(url);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] httpGetBytes(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestProperty("User-Agent", "daldavik-mod");
            // Any status other than 200 yields null, as do timeouts (8 s to connect, 12 s to read)
            // and I/O errors caught below.
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (Throwable t) {
            return null;
        } finally {
            // Disconnect runs on every path, including the early null return.
            if (conn != null) conn.disconnect();
        }
    }
}

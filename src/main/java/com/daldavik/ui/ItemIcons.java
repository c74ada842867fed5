/*
 * Maps free-text item names to registry items, draws them, and derives sort keys from names. A
 * table from lowercase display names to items is built on first use by walking every registry id.
 * find resolves a query by exact match, then a space-free match, then a substring match in either
 * direction, caching every outcome including misses. rank and isVanilla use find to order names,
 * firstLetter groups them by pinyin initial with the item id as a fallback, and fallback paints a
 * coloured lettered square.
 */
package com.daldavik.ui;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7923;

/**
 * 物品图标解析：把"物品名称"解析成注册表里的物品，再用 GUI 物品渲染画出来。
 *
 * <p>用全部物品的本地化显示名建一张 <b>显示名 → 物品</b> 的索引，名称匹配即可还原图标。
 * 找不到（返回 null）时用首字兜底方块。
 */
public final class ItemIcons {

    /** 规范化显示名 → 物品。首次使用时惰性构建。 */
    private static final Map<String, class_1792> BY_NAME = new HashMap<>();
    /**
     * Set before the scan starts, so a scan that throws partway is not repeated and the partial
     * table is kept.
     */
    private static boolean built = false;

    /** 规范化查询串 → 物品；NONE = 未识别。 */
    private static final Map<String, class_1792> CACHE = new ConcurrentHashMap<>();
    /**
     * Sentinel stored in CACHE for misses, because ConcurrentHashMap rejects null values; it is
     * the item found for minecraft:air, so a query that resolves to that item is also reported as
     * not found.
     */
    private static final class_1792 NONE;
    static {
        class_1792 air = null;
        try { air = class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", "air")); } catch (Throwable ignored) {}
        NONE = air;
    }

    private ItemIcons() {}

    /** 扫描全部物品 id，用本地化名建索引。 */
    private static void build() {
        if (built) return;
        built = true;
        try {
            for (class_2960 raw : class_7923.field_41178.method_10235()) {
                try {
                    class_1792 it = class_7923.field_41178.method_63535(raw);
                    if (it == null) continue;
                    // Keys come from the display name in the language active at first use; the
                    // table is not rebuilt later.
                    String name = new class_1799(it).method_7964().getString();
                    if (name == null || name.isBlank()) continue;
                    String key = norm(name);
                    // putIfAbsent keeps the first item met when several items share a display
                    // name.
                    BY_NAME.putIfAbsent(key, it);
                    BY_NAME.putIfAbsent(key.replace(" ", ""), it);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** 按名称（精确或模糊）找物品，找不到返回 null（带缓存）。 */
    public static class_1792 find(String name) {
        build();
        String q = norm(name);
        // Null or blank names return null without touching the cache.
        if (q.isEmpty()) return null;
        class_1792 hit = CACHE.get(q);
        // A cached NONE marks an earlier miss, so repeated failing lookups skip the linear scan.
        if (hit != null) return hit == NONE ? null : hit;
        class_1792 found = findUncached(q);
        CACHE.put(q, found == null ? NONE : found);
        return found;
    }

    /** 不带缓存的实际查找（含双向子串模糊匹配）。 */
    private static class_1792 findUncached(String q) {
        class_1792 direct = BY_NAME.get(q);
        if (direct != null) return direct;
        direct = BY_NAME.get(q.replace(" ", ""));
        if (direct != null) return direct;
        // 双向子串匹配：查询含索引名，或索引名含查询（至少 2 字，取第一个命中）
        for (Map.Entry<String, class_1792> e : BY_NAME.entrySet()) {
            // Keys shorter than two characters are skipped. The first hit in HashMap iteration
            // order wins; e.g. the query "iron ingot block" returns the item under the key "iron
            // ingot" if that entry comes up first.
            if (e.getKey().length() >= 2 && (q.contains(e.getKey()) || e.getKey().contains(q))) return e.getValue();
        }
        return null;
    }

    /** 识别优先级：0=原版 1=能识别（非原版）2=未识别。结果会缓存。 */
    public static int rank(String name) {
        String q = norm(name);
        // Cached by normalised name, so names that differ only in case or outer spaces share one
        // rank.
        Integer c = RANK_CACHE.get(q);
        if (c != null) return c;
        // Example: a name resolving to an item in the minecraft namespace ranks 0, one resolving
        // elsewhere ranks 1, and an unresolved one ranks 2.
        int r = isVanilla(name) ? 0 : (find(name) != null ? 1 : 2);
        RANK_CACHE.put(q, r);
        return r;
    }

    private static final Map<String, Integer> RANK_CACHE = new ConcurrentHashMap<>();

    /** 该物品是否原版（minecraft 命名空间）。用于把原版排在前面。 */
    public static boolean isVanilla(String name) {
        class_1792 it = find(name);
        if (it == null) return false;
        try {
            class_2960 id = class_7923.field_41178.method_10221(it);
            // Vanilla means the item's registry namespace is exactly minecraft.
            return id != null && "minecraft".equals(id.method_12836());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 首字母缓存。 */
    private static final Map<String, String> LETTER_CACHE = new ConcurrentHashMap<>();

    /** 取名字的首字母（A-Z / #），供按拼音分组；结果会缓存。 */
    public static String firstLetter(String name) {
        String q = norm(name);
        String cached = LETTER_CACHE.get(q);
        // Cached by normalised name like rank, so each distinct name runs the charset and registry
        // work once.
        if (cached != null) return cached;
        String result = firstLetter0(name);
        LETTER_CACHE.put(q, result);
        return result;
    }

    // ─── 中文首字拼音（23 段表）───
    /** 各段首个汉字的 GB2312 双字节码；对应 {@link #PY_LETTER}。 */
    private static final int[] PY_CODE = {45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614,
            48118, 49010, 49326, 49866, 50371, 50574, 50582, 50906, 51387, 51442, 52224, 52698, 52980, 53689, 54481};
    /**
     * PY_LETTER[i] pairs with PY_CODE[i]; both arrays must stay the same length with PY_CODE
     * ascending, because pinyinInitial scans them in order and stops at the first larger code.
     */
    private static final String[] PY_LETTER = {"A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "W", "X", "Y", "Z"};
    /**
     * Loaded on the first CJK character and reused afterwards.
     */
    private static Charset GB2312;

    /** 取拼音首字母：中文→GB2312 段查表，英文→大写，数字→原样，其它→#。 */
    private static String pinyinInitial(String n) {
        if (n == null || n.isBlank()) return "#";
        char c = n.trim().charAt(0);
        // Lowercase ASCII is uppercased by subtracting 32, e.g. 'i' (105) becomes 'I' (73).
        if (c >= 'a' && c <= 'z') return String.valueOf((char) (c - 32));
        if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) return String.valueOf(c);
        // Only the CJK Unified Ideographs block U+4E00–U+9FFF takes the table path; other scripts
        // and symbols give #.
        if (c >= '\u4e00' && c <= '\u9fff') {
            try {
                if (GB2312 == null) GB2312 = Charset.forName("GB2312");
                byte[] b = String.valueOf(c).getBytes(GB2312);
                // A character GB2312 cannot encode comes back as a single replacement byte, so any
                // length other than 2 means no initial.
                if (b.length != 2) return "#";
                // Bytes are read unsigned and combined high byte first, e.g. 0xC1 and 0xA2 give
                // 193 × 256 + 162 = 49570.
                int code = (b[0] & 0xff) * 256 + (b[1] & 0xff);
                if (code < PY_CODE[0]) return "#";
                String letter = "#";
                // Keeps the last segment whose start is not above the code, e.g. a code between
                // PY_CODE[2] and PY_CODE[3] breaks at i = 3 and yields PY_LETTER[2].
                for (int i = 0; i < PY_CODE.length; i++) {
                    if (code >= PY_CODE[i]) letter = PY_LETTER[i]; else break;
                }
                return letter;
            } catch (Throwable ignored) {
                return "#";
            }
        }
        return "#";
    }

    private static String firstLetter0(String name) {
        String fromPy = pinyinInitial(name);
        // Only a # from the pinyin step falls through, e.g. a name starting with a symbol that
        // find still resolves to iron_ingot gives I.
        if (!"#".equals(fromPy)) return fromPy;
        class_1792 it = find(name);
        if (it == null) return "#";
        try {
            class_2960 id = class_7923.field_41178.method_10221(it);
            if (id == null) return "#";
            String path = id.method_12832(); // 如 iron_ingot
            if (path.isEmpty()) return "#";
            char c = Character.toUpperCase(path.charAt(0));
            // Ids whose path starts with a digit or an underscore give #.
            return (c >= 'A' && c <= 'Z') ? String.valueOf(c) : "#";
        } catch (Throwable ignored) {
            return "#";
        }
    }

    /** 在 (x,y) 缩放 scale 后画出物品图标。成功画出返回 true；失败返回 false（调用者用兜底）。 */
    public static boolean draw(class_332 ctx, String name, int x, int y, float scale) {
        class_1792 it = find(name);
        if (it == null) return false;
        try {
            // The push and pop bracket the translate and scale so later drawing is unaffected;
            // IconLibrary passes size / 16f, e.g. 2 for a 32-pixel icon.
            ctx.method_51448().pushMatrix();
            ctx.method_51448().translate(x, y);
            ctx.method_51448().scale(scale, scale);
            ctx.method_51427(new class_1799(it), 0, 0);
            ctx.method_51448().popMatrix();
            return true;
        } catch (Throwable t) {
            // If rendering throws after the push, a pop is attempted to keep the matrix stack
            // balanced, and a second failure is ignored.
            try { ctx.method_51448().popMatrix(); } catch (Throwable ignored) {}
            return false;
        }
    }

    /** 兜底：无法解析物品时画一个按名字散列染色、带首字的方块。 */
    public static void fallback(class_332 ctx, String name, int x, int y, int size) {
        int hash = name == null ? 0 : Math.abs(name.hashCode());
        int[] palette = {0xFF6D5B3E, 0xFF4E6A52, 0xFF3F5C7A, 0xFF6B4A6E, 0xFF7A5A3A, 0xFF4A6B6B};
        // A hash of 14 picks palette index 14 % 6 = 2; blank or null names get a separate fixed
        // colour instead.
        int color = name == null || name.isBlank() ? 0xFF3A4A3E : palette[Math.abs(hash % palette.length)];
        ctx.method_25294(x, y, x + size, y + size, color);
        ctx.method_25294(x, y, x + size, y + 1, 0x66FFFFFF);
        // substring(0, 1) takes one UTF-16 unit, which is a whole character for BMP text such as
        // Chinese.
        String letter = name == null || name.isBlank() ? "?" : name.substring(0, 1);
        class_310 mc = class_310.method_1551();
        if (mc.field_1772 != null) {
            // The letter is centred by its measured width and placed (size - 8) / 2 down, e.g. 4
            // px for a 16-pixel square; if mc.field_1772 is null, no letter is drawn.
            ctx.method_51433(mc.field_1772, letter, x + (size - mc.field_1772.method_1727(letter)) / 2, y + (size - 8) / 2, 0xFFFFFFFF, false);
        }
    }
}

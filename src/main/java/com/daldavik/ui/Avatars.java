/*
 * Draws player head avatars from skin textures, with a coloured letter square as the fallback.
 * draw asks skin for a texture, taken first from a known player entry and otherwise from a
 * per-name cached Supplier whose get() is called on each draw. profileOf supplies the profile used
 * to create that Supplier. Any Throwable from the lookups or from the skin draw is caught, and
 * draw then falls back to letter.
 */
package com.daldavik.ui;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/**
 * 正版头像：用 {@link class_7532#method_52722(class_332, class_8685, int, int, int)} 按皮肤贴图画出脸。
 * <p>
 * 贴图优先取本机网络层已知的玩家条目；否则经 {@code method_1582().method_73544} 解析，并按玩家名缓存解析结果。
 * <p>
 * 拿不到贴图或绘制失败时落到 {@link #letter} 字母方块，渲染中的异常一律吞掉。
 */
public final class Avatars {
    /** 按玩家名（小写）缓存的皮肤解析器。 */
    private static final Map<String, Supplier<class_8685>> LOOKUP = new ConcurrentHashMap<>();

    /**
     * Fallback tile colours, picked per name by letter.
     */
    private static final int[] COLORS = {
            -9610434, -11638190, -12624774, -9745810,
            -8758726, -11900053, -8762806, -11181958,
    };

    private Avatars() {}

    /** 带金色描边的头像：在 size×size 头像外围画 1 像素金框，再画头像。 */
    public static void drawRinged(class_332 g, String player, int x, int y, int size) {
        // Four 1-pixel strips, top, bottom, left and right, just outside the square; for size 14
        // at (10, 10) the ring covers 9..25 on both axes.
        g.method_25294(x - 1, y - 1, x + size + 1, y, Theme.GOLD);
        g.method_25294(x - 1, y + size, x + size + 1, y + size + 1, Theme.GOLD);
        g.method_25294(x - 1, y, x, y + size, Theme.GOLD);
        g.method_25294(x + size, y, x + size + 1, y + size, Theme.GOLD);
        draw(g, player, x, y, size);
    }

    /** 在 (x,y) 处画一个 size×size 的头像：真实皮肤头像；拿不到时画字母方块兜底。 */
    public static void draw(class_332 g, String player, int x, int y, int size) {
        // A null or empty name goes straight to a "?" tile, so skin and letter never see an empty
        // name from here.
        if (player == null || player.isEmpty()) { letter(g, "?", x, y, size); return; }
        class_8685 texture = skin(player);
        if (texture != null) {
            try {
                class_7532.method_52722(g, texture, x, y, size);
                return;
            } catch (Throwable ignored) {
                // 真实皮肤绘制失败 → 落到字母方块。
            }
        }
        letter(g, player, x, y, size);
    }

    /** 取该玩家的皮肤贴图；未缓存时创建解析器并缓存。 */
    private static class_8685 skin(String player) {
        // 优先直接用本机网络层已知的玩家条目的皮肤。
        try {
            class_310 mc = class_310.method_1551();
            if (mc.method_1562() != null) {
                class_640 entry = mc.method_1562().method_2874(player);
                if (entry != null) {
                    class_8685 tt = entry.method_52810();
                    if (tt != null) return tt;
                }
            }
        } catch (Throwable ignored) {
        }
        // 否则按小写玩家名缓存皮肤 Supplier，每次 get() 取当前贴图。
        String key = player.toLowerCase(Locale.ROOT);
        // The key is lowercase, so names differing only in case share one Supplier, made from the
        // first spelling seen.
        Supplier<class_8685> supplier = LOOKUP.get(key);
        if (supplier == null) {
            try {
                class_310 mc = class_310.method_1551();
                GameProfile profile = profileOf(player, mc);
                supplier = mc.method_1582().method_73544(profile, true);
                // A Supplier is cached only after it is created; if creation throws, nothing is
                // stored and the next call tries again.
                LOOKUP.put(key, supplier);
            } catch (Throwable ignored) {
                return null; // 本次无返回，下帧重试，字母方块兜底
            }
        }
        try {
            return supplier.get();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 本机网络层若已知该玩家，用其档案；否则用离线档案按名字生成。 */
    private static GameProfile profileOf(String player, class_310 mc) {
        try {
            if (mc.method_1562() != null) {
                class_640 entry = mc.method_1562().method_2874(player);
                if (entry != null && entry.method_2966() != null) return entry.method_2966();
            }
        } catch (Throwable ignored) {
        }
        // Builds a name-based (type 3) UUID from "OfflinePlayer:" plus the name, so the same name
        // always gives the same id.
        UUID offlineId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8));
        return new GameProfile(offlineId, player);
    }

    private static void letter(class_332 g, String player, int x, int y, int size) {
        // floorMod keeps the index in 0..7 even for negative hash codes, for example -3 gives 5,
        // and a given name always maps to the same colour.
        int c = COLORS[Math.floorMod(player.hashCode(), COLORS.length)];
        g.method_25294(x, y, x + size, y + size, c);
        g.method_25294(x, y + size - 1, x + size, y + size, 0x55000000);
        String ch = player.isEmpty() ? "?" : player.substring(0, 1).toUpperCase(Locale.ROOT);
        class_327 tr = class_310.method_1551().field_1772;
        // Centres the letter, assuming an 8-pixel glyph height; for size 14 it sits 3 pixels below
        // y.
        g.method_51433(tr, ch, x + (size - tr.method_1727(ch)) / 2, y + (size - 8) / 2, 0xFFF4EEDF, false);
    }
}

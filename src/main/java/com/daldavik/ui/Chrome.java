package com.daldavik.ui;

import com.daldavik.GuildConfig;

import net.minecraft.class_327;
import net.minecraft.class_332;

/** DaldaVik design system: card-based UI with gold/bronze accents. */
public final class Chrome {
    private Chrome() {}

    // ── Opacity ─────────────────────────────────────────────
    /** Applies the config opacity (0–100%) to a glass color's own alpha. */
    public static int withAlpha(int color) {
        // The opacity setting scales the color's own alpha instead of replacing it. At 50%, an
        // alpha of 0xCC (204) becomes 102 (0x66). Integer division rounds down.
        int op = GuildConfig.get().uiOpacity;
        // At 100% or above the color is returned unchanged, so the setting can never raise alpha.
        if (op >= 100) return color;
        // A negative setting is treated as 0, which makes the color fully transparent.
        if (op < 0) op = 0;
        // The unsigned shift keeps alpha values of 0x80 and above from being sign-extended.
        int a = (color >>> 24) & 0xFF;
        a = a * op / 100;
        return (a << 24) | (color & 0xFFFFFF);
    }

    // ── Background ──────────────────────────────────────────
    /** Dark vertical gradient backdrop + subtle vignette edges. */
    public static void background(class_332 g, int w, int h) {
        g.method_25296(0, 0, w, h, withAlpha(Theme.BG_TOP), withAlpha(Theme.BG_BOTTOM));
        // Soft vignette: darken top/bottom edges.
        int edge = Math.max(24, h / 8);
        // Only the alpha of VIGNETTE is used. The strips are drawn with zero RGB.
        int vTop = (Theme.VIGNETTE >>> 24) & 0xFF;
        for (int i = 0; i < 6; i++) {
            // Alpha steps down from the full vignette alpha at the outer strip to 1/6 of it at the
            // innermost.
            int a = (vTop * (6 - i) / 6) << 24;
            // Each boundary is computed as i*edge/6, so adjacent strips meet without gaps even
            // when edge is not a multiple of 6.
            g.method_25294(0, i * edge / 6, w, (i + 1) * edge / 6, a);
            g.method_25294(0, h - (i + 1) * edge / 6, w, h - i * edge / 6, a);
        }
    }

    // ── Panels / cards ──────────────────────────────────────
    /** Main glass panel: dark translucent gradient, gold-bronze border, top glow. */
    public static void panel(class_332 g, int x1, int y1, int x2, int y2) {
        // shadow
        for (int i = 1; i <= 3; i++) {
            // Three shadow rings on the bottom and right sides only. Alpha falls 48, 24, 16 as the
            // ring moves outward.
            int a = (48 / i) << 24;
            g.method_25294(x1 - i, y2 + i - 1, x2 + i, y2 + i, a);
            g.method_25294(x2 + i - 1, y1 + i, x2 + i, y2 + i, a);
        }
        // glass body (stays opaque-ish even at low opacity so legibility is kept)
        g.method_25296(x1, y1, x2, y2,
                (Theme.PANEL_TOP & 0x00FFFFFF) | 0xF8000000,
                (Theme.PANEL_BOTTOM & 0x00FFFFFF) | 0xF8000000);
        // border
        g.method_25294(x1, y1, x2, y1 + 1, Theme.PANEL_EDGE);
        // The bottom border uses its own color. The other three edges share PANEL_EDGE.
        g.method_25294(x1, y2 - 1, x2, y2, Theme.PANEL_EDGE_BTM);
        g.method_25294(x1, y1, x1 + 1, y2, Theme.PANEL_EDGE);
        g.method_25294(x2 - 1, y1, x2, y2, Theme.PANEL_EDGE);
        // top glow
        g.method_25296(x1, y1 + 1, x2, y1 + 4, Theme.PANEL_GLOW, Theme.PANEL_GLOW & 0x00FFFFFF);
        // inner highlight
        g.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 3, 0x1AFFFFFF);
        g.method_25294(x1 + 2, y2 - 3, x2 - 2, y2 - 2, 0x10FFFFFF);
        // corner brackets
        int s = 6;
        corner(g, x1, y1, s, 1, 1);
        corner(g, x2, y1, s, -1, 1);
        corner(g, x1, y2, s, 1, -1);
        corner(g, x2, y2, s, -1, -1);
    }

    /**
     * dx and dy are ±1 and point from the corner into the panel. Each bracket is a 3-row bar s
     * wide plus a 2-column bar s tall.
     */
    private static void corner(class_332 g, int x, int y, int s, int dx, int dy) {
        int c = Theme.CORNER;
        // min/max put the coordinates in ascending order whichever way dx and dy point.
        int x1 = Math.min(x, x + dx * s), x2 = Math.max(x, x + dx * s);
        g.method_25294(x1, Math.min(y, y + dy * 2), x2, Math.max(y, y + dy * 2) + 1, c);
        int y1 = Math.min(y, y + dy * s), y2 = Math.max(y, y + dy * s);
        g.method_25294(Math.min(x, x + dx * 2), y1, Math.max(x, x + dx * 2), y2, c);
    }

    // ── Icon bubbles (procedural, no texture) ──────────────
    /** A small speech-bubble icon. */
    public static void iconBubble(class_332 g, int x, int y, int color) {
        // speech-bubble-like shape
        g.method_25294(x, y, x + 9, y + 6, color);
        // A 3×2 tail below the left side of the 9×6 body.
        g.method_25294(x + 1, y + 6, x + 4, y + 8, color);
    }

    /** A magnifier icon. */
    public static void iconSearch(class_332 g, int x, int y, int color) {
        g.method_25294(x, y, x + 1, y + 4, color);            // left
        g.method_25294(x + 4, y, x + 5, y + 4, color);        // right
        g.method_25294(x + 1, y, x + 4, y + 1, color);        // top
        g.method_25294(x + 1, y + 3, x + 4, y + 4, color);    // bottom
        g.method_25294(x + 4, y + 3, x + 6, y + 5, color);    // handle
    }

    /** A gem/diamond icon. */
    public static void iconDiamond(class_332 g, int x, int y, int color) {
        // Three overlapping bars (2×6, 4×4, 6×2) make a stepped diamond inside a 6×6 box.
        g.method_25294(x + 2, y, x + 4, y + 6, color);
        g.method_25294(x + 1, y + 1, x + 5, y + 5, color);
        g.method_25294(x, y + 2, x + 6, y + 4, color);
    }

    /** Section header: gold chip + title. */
    public static void sectionTitle(class_332 g, class_327 font, String title, int x, int y, int color) {
        g.method_25294(x, y + 1, x + 3, y + 9, color);
        g.method_51433(font, title, x + 7, y, color, false);
    }

    // ── Buttons / pills ─────────────────────────────────────
    /** A flat pill shape. */
    public static void pill(class_332 g, int x1, int y1, int x2, int y2, int fill) {
        // Overlapping insets leave the outermost corner pixels empty, which reads as rounded ends.
        g.method_25294(x1 + 2, y1, x2 - 2, y2, fill);
        g.method_25294(x1, y1 + 1, x2, y2 - 1, fill);
        g.method_25294(x1 + 1, y1 + 1, x2 - 1, y2 - 1, fill);
        // top highlight
        int h = (y2 - y1);
        // The highlight is added only when the pill is taller than 6 px.
        if (h > 6) g.method_25294(x1 + 2, y1 + 1, x2 - 2, y1 + 2, 0x1CFFFFFF);
    }

    /** A gradient button, primary or secondary, with the theme's text color. */
    public static void button(class_332 g, class_327 font, int x, int y, int w, int h,
                              String text, boolean hovered, boolean primary) {
        button(g, font, x, y, w, h, text, hovered, primary, 0);
    }

    /** Same, with an explicit text color override (0 = theme default). */
    public static void button(class_332 g, class_327 font, int x, int y, int w, int h,
                              String text, boolean hovered, boolean primary, int textColor) {
        int top, bot;
        if (primary) {
            top = hovered ? Theme.BTN_PRI_TOP_H : Theme.BTN_PRI_TOP;
            bot = hovered ? Theme.BTN_PRI_BOTTOM_H : Theme.BTN_PRI_BOTTOM;
        } else {
            top = hovered ? Theme.BTN_SEC_TOP_H : Theme.BTN_SEC_TOP;
            bot = hovered ? Theme.BTN_SEC_BOTTOM_H : Theme.BTN_SEC_BOTTOM;
        }
        g.method_25296(x, y, x + w, y + h, top, bot);
        // thin edge line
        g.method_25294(x, y, x + w, y + 1, hovered ? Theme.GOLD : Theme.LINE);
        // ANDing with 0x66FFFFFF caps LINE's alpha at 0x66 and keeps its RGB.
        g.method_25294(x, y + h - 1, x + w, y + h, hovered ? Theme.GOLD : (Theme.LINE & 0x66FFFFFF));
        // Because 0 means "use the theme", fully transparent black cannot be passed as an
        // override.
        int tc = textColor != 0 ? textColor :
                (primary ? Theme.BTN_TEXT_PRI : (hovered ? Theme.BTN_TEXT_SEC_H : Theme.BTN_TEXT_SEC));
        // Leaves about 3 px of margin on each side.
        String s = Text.trim(font, text, w - 6);
        // Treats the text as 8 px tall. With h=20 the text starts 6 px down.
        g.method_25300(font, s, x + w / 2, y + (h - 8) / 2, tc);
    }

    /** A list-row card: subtle glass row with hover lift + left accent bar. */
    public static void row(class_332 g, int x1, int y1, int x2, int y2,
                           boolean hovered, int accent) {
        if (hovered) {
            g.method_25296(x1, y1, x2, y2, Theme.ROW_HOVER_TOP, Theme.ROW_HOVER_BOTTOM);
            // hover spark on top edge
            g.method_25294(x1, y1, x2, y1 + 1, Theme.ROW_TOP_LINE);
            // subtle reflection at right
            g.method_25294(x2 - 2, y1, x2, y2, 0x33C9A24B);
        } else {
            g.method_25296(x1, y1, x2, y2, Theme.ROW_TOP, Theme.ROW_BOTTOM);
        }
        // left accent bar
        g.method_25294(x1, y1, x1 + 3, y2, accent);
        // The separator begins after the 3 px accent bar.
        g.method_25294(x1 + 3, y2 - 1, x2, y2, Theme.ROW_SEP);
    }

    /** A status pill: small rounded badge with colored text. */
    public static void badge(class_332 g, class_327 font, int x2, int y, String text, int color) {
        // x2 is the right edge. The badge grows leftward with 6 px padding on each side.
        int w = font.method_1727(text) + 12;
        int x1 = x2 - w;
        pill(g, x1, y, x2, y + 12, Theme.PILL_BG);
        // The underline reuses the text color's RGB at alpha 0x55.
        g.method_25294(x1 + 2, y + 11, x2 - 2, y + 12, (color & 0x00FFFFFF) | 0x55000000);
        g.method_51433(font, text, x1 + 6, y + 2, color, false);
    }
}

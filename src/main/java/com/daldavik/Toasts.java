/*
 * Keeps up to four short messages with expiry times and draws them as stacked cards at the top
 * right of the screen. push adds a message and drops the oldest beyond four. render prunes expired
 * entries on each call and then lays out the rest from top to bottom.
 */
package com.daldavik;

import com.daldavik.ui.Text;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** 极简通知堆叠：右上角多条短消息，默认 5 秒后自动消失。 */
public final class Toasts {
    private static final int ACCENT = 0xFFE0B96A;
    private static final int TEXT = 0xFFF4EEDF;
    private static final int BG = 0xD2100C08;
    private record Toast(String text, long until) {}
    /**
     * This is a plain list with no locking, shared by push, clear and render.
     */
    private static final List<Toast> LIST = new ArrayList<>();

    private Toasts() {}

    public static void push(String msg) { push(msg, 5000); }

    public static void push(String msg, long millis) {
        if (msg == null || msg.isEmpty()) return;
        LIST.add(new Toast(msg, System.currentTimeMillis() + millis));
        while (LIST.size() > 4) LIST.remove(0);
    }

    public static void clear() { LIST.clear(); }

    public static void render(class_332 context) {
        if (LIST.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<Toast> it = LIST.iterator();
        while (it.hasNext()) {
            // An entry is removed once its expiry time has passed; pruning happens only here, so
            // expired messages linger until the next render.
            if (it.next().until() < now) it.remove();
        }
        if (LIST.isEmpty()) return;
        class_310 client = class_310.method_1551();
        // With no font available nothing is drawn, and the pruned list is kept.
        if (client.field_1772 == null) return;
        class_327 font = client.field_1772;
        int sw = client.method_22683().method_4486();
        int y = 56;
        for (Toast t : LIST) {
            // Each card is the text width plus 18 pixels of padding, capped at the screen width
            // minus 20 but never below 60.
            int w = Math.min(font.method_1727(t.text()) + 18, Math.max(60, sw - 20));
            int x = sw - 8 - w;
            // 卡片背景 + 左侧色条
            context.method_25294(x, y, x + w, y + 18, BG);
            context.method_25294(x, y, x + 2, y + 18, ACCENT);
            // The text is inset 8 pixels and trimmed to the card width minus 12, so it stays
            // inside the card.
            context.method_51433(font, Text.trim(font, t.text(), w - 12), x + 8, y + 5, TEXT, false);
            // Cards are 18 pixels tall with 3 pixels between them, starting at y = 56.
            y += 21;
        }
    }
}

/*
 * A scaled dialog with a recipient field and a message field that sends a private message by
 * issuing "msg <recipient> <text>" through field_22787.field_1724.field_3944. The callback on
 * toField refreshes a name list from PlayerNames. renderVirtual draws that list under the field
 * and records each row's rectangle in suggestHits. onClickVirtual reads those rectangles, so a
 * click can only pick a row drawn in an earlier frame. Both the first button and Enter in
 * textField go through send(), which leaves its outcome in status for the next render.
 */
package com.daldavik.ui;

import com.daldavik.PlayerNames;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public class ComposeScreen extends ScaledScreen {
    private final class_437 parent;
    private final String to;
    private final String initialText;

    private class_342 toField;
    /**
     * Replaced as a whole rather than edited in place, each time PlayerNames.suggest is asked for
     * up to 5 matches; renderVirtual and onClickVirtual both index into whichever list is current.
     */
    private List<String> suggest = new ArrayList<>();
    /**
     * One int[] per drawn suggestion row: {x, y, width, height, index into suggest}, cleared and
     * refilled on every renderVirtual call.
     */
    private final List<int[]> suggestHits = new ArrayList<>();
    private class_342 textField;
    private String status = "";
    private int statusColor = Theme.DIM;

    /**
     * Panel bounds are all recomputed in initVirtual, so the 150 given to pH is replaced there.
     */
    private int pX, pY, pW, pH = 150;

    public ComposeScreen(class_437 parent, String player, String text) {
        super(class_2561.method_43470("发送私聊"));
        this.parent = parent;
        // Null arguments become empty strings, so the fields and the first suggestion lookup get
        // no null.
        this.to = player == null ? "" : player;
        this.initialText = text == null ? "" : text;
    }

    @Override
    protected void initVirtual() {
        // Width clamps to 220–320 from field_22789 minus 16: 400 gives pW 320 and pX 40, while 200
        // keeps pW at 220 and gives pX -10.
        pW = Math.min(320, Math.max(220, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        // Height clamps to 120–152, and pY centres the panel but keeps at least 4 above it: 300
        // gives pH 152 and pY 74, and 130 gives pH 122 and pY 4.
        pH = Math.min(152, Math.max(120, field_22790 - 8));
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));

        int fx = pX + 16;
        int fw = pW - 32;

        toField = new ChromeEditBox(field_22793, fx, pY + 30, fw, 18, class_2561.method_43470("收件人"));
        toField.method_1880(16);
        toField.method_1852(to);
        toField.method_47404(class_2561.method_43470("玩家名字（输入前几个字会提示）"));
        // suggest is also computed once from to right below, so the list matches the prefilled
        // recipient without depending on the callback having run.
        toField.method_1863(s -> suggest = PlayerNames.suggest(s, 5));
        suggest = PlayerNames.suggest(to, 5);
        method_37063(toField);

        textField = new ChromeEditBox(field_22793, fx, pY + 62, fw, 18, class_2561.method_43470("内容"));
        textField.method_1880(200);
        textField.method_1852(initialText);
        textField.method_47404(class_2561.method_43470("消息内容（回车发送）"));
        method_37063(textField);

        int by = pY + pH - 26;
        // Two buttons split fw with a 6 px gap: fw 288 gives bw 141, with the second button
        // starting at fx + 147.
        int bw = (fw - 6) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("发送"), b -> send())
                .method_46434(fx, by, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("取消"), b -> method_25419())
                .method_46434(fx + bw + 6, by, bw, 20).method_46431());

        method_48265(textField);
    }

    private void send() {
        String who = toField.method_1882().trim();
        String txt = textField.method_1882().trim();
        // Both values are trimmed first, so input of only spaces counts as empty and nothing is
        // sent.
        if (who.isEmpty() || txt.isEmpty()) {
            status = "收件人和内容都不能为空"; statusColor = Theme.RED; return;
        }
        // field_3944 is reached through field_1724, so a null field_1724 stops the attempt with a
        // red status.
        if (field_22787.field_1724 == null) {
            status = "还没进入世界，无法发送"; statusColor = Theme.RED; return;
        }
        // The parts are joined by single spaces: recipient Alex and text hi give "msg Alex hi".
        field_22787.field_1724.field_3944.method_45730("msg " + who + " " + txt);
        status = "已发送给 " + who;
        statusColor = Theme.GREEN;
        // Only the message is cleared; the recipient stays for further messages.
        textField.method_1852("");
    }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mx, int my, float pt) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 g, int mx, int my, float partial) {
        super.renderVirtual(g, mx, my, partial);

        suggestHits.clear();
        // The list is drawn only while suggest has entries and toField.method_25370() returns
        // true; otherwise suggestHits stays empty and clicks fall through.
        if (!suggest.isEmpty() && toField != null && toField.method_25370()) {
            int itemH = 12;
            int listX = toField.method_46426();
            int listW = toField.method_25368();
            // The list starts 2 px below toField, and each name takes 12 px plus 2 px of padding
            // top and bottom, so three names make a 40 px panel.
            int listY = toField.method_46427() + toField.method_25364() + 2;
            Chrome.panel(g, listX, listY, listX + listW, listY + suggest.size() * itemH + 4);
            for (int i = 0; i < suggest.size(); i++) {
                String name = suggest.get(i);
                int ry = listY + 2 + i * itemH;
                // The hover band uses the same inset rectangle that is stored in suggestHits, so
                // the highlight and the click target match.
                if (mx >= listX + 2 && mx <= listX + listW - 2 && my >= ry && my <= ry + itemH)
                    g.method_25294(listX + 2, ry, listX + listW - 2, ry + itemH, Theme.PILL_SOFT_H);
                boolean online = PlayerNames.isOnline(name);
                g.method_51433(field_22793, name, listX + 6, ry + 1, online ? Theme.WHITE : Theme.DIM, false);
                if (online) g.method_51433(field_22793, "在线", listX + listW - 28, ry + 1, Theme.GREEN, false);
                suggestHits.add(new int[]{listX + 2, ry, listW - 4, itemH, i});
            }
        }

        g.method_25300(field_22793, "发送私聊（游戏内 /msg）", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        g.method_51433(field_22793, "收件人", pX + 16, pY + 20, Theme.DIM2, false);
        g.method_51433(field_22793, "内容", pX + 16, pY + 52, Theme.DIM2, false);
        if (!status.isEmpty()) {
            // Status is cut to the panel width minus 24 and sits 16 px above the buttons' top
            // edge.
            g.method_25300(field_22793, Text.trim(field_22793, status, pW - 24), field_22789 / 2, pY + pH - 42, statusColor);
        }
    }

    /** A click on a suggested name fills the recipient and moves on to the message. */
    @Override
    protected boolean onClickVirtual(double x, double y, int b, boolean dbl) {
        for (int[] h : suggestHits) {
            // Only button 0 counts, and the bounds are inclusive like the hover test; h[4] is the
            // row's index into suggest.
            if (b == 0 && x >= h[0] && x <= h[0] + h[2] && y >= h[1] && y <= h[1] + h[3]) {
                toField.method_1852(suggest.get(h[4]));
                method_48265(textField);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(class_11908 e) {
        // Enter and keypad Enter send only while textField reports method_25370(); in the
        // recipient field they go to super like any other key.
        if ((e.comp_4795() == GLFW.GLFW_KEY_ENTER || e.comp_4795() == GLFW.GLFW_KEY_KP_ENTER)
                && textField != null && textField.method_25370()) {
            send();
            return true;
        }
        return super.method_25404(e);
    }

    /**
     * Returns to parent through field_22787.method_1507; the cancel button calls this too.
     */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}

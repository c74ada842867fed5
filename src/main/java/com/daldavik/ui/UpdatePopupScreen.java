/*
 * Shows an update notice over a dimmed backdrop, reading versions, notes and install status from
 * UpdateCheck statics on each render. renderVirtual both draws and records the hit rectangles for
 * the close, go and later controls. onClickVirtual tests clicks against the rectangles stored by
 * the last render. Every way of closing sets UpdateCheck.dismissed before returning to parent. The
 * go button starts UpdateCheck.installNow, or closes once installStatus is non-empty.
 */
package com.daldavik.ui;

import com.daldavik.UpdateCheck;

/** 游戏内「发现新版本」弹窗：简洁卡片（含关闭）。 */
public class UpdatePopupScreen extends ScaledScreen {
    private final net.minecraft.class_437 parent;
    private int pX, pY, pW, pH;
    /**
     * Each array is {x, y, width, height}. They stay null until the first render, and hit treats
     * null as no match.
     */
    private int[] closeHit, goHit, laterHit;

    public UpdatePopupScreen(net.minecraft.class_437 parent) {
        super(net.minecraft.class_2561.method_43470("发现新版本"));
        this.parent = parent;
    }

    @Override protected void initVirtual() {
        // Width is screen width minus 40, clamped to 280–380. Height is fixed at 228, and both are
        // centred.
        pW = Math.min(380, Math.max(280, field_22789 - 40));
        pH = 228;
        pX = (field_22789 - pW) / 2;
        pY = (field_22790 - pH) / 2;
    }

    @Override protected void renderBackgroundVirtual(net.minecraft.class_332 gg, int mouseX, int mouseY, float partialTick) {
        gg.method_25294(0, 0, field_22789, field_22790, 0x88000000);
        Chrome.panel(gg, pX, pY, pX + pW, pY + pH);
    }

    @Override public void renderVirtual(net.minecraft.class_332 gg, int mouseX, int mouseY, float partialTick) {
        String cur = UpdateCheck.modVersion(), lat = UpdateCheck.latest == null ? "" : UpdateCheck.latest;
        int y = pY + 12;
        gg.method_51433(this.field_22793, "发现新版本", pX + 14, y, Theme.GOLD_LIGHT, false);
        String closeText = "✕";
        // The close pill is its text width plus 10, set 14 in from the right edge. It is 14 tall,
        // and the rectangle stored for clicks matches it.
        int closeW = this.field_22793.method_1727(closeText) + 10;
        int closeX = pX + pW - 14 - closeW;
        int closeY = pY + 8;
        boolean hoverClose = mouseX >= closeX && mouseX <= closeX + closeW && mouseY >= closeY && mouseY <= closeY + 14;
        Chrome.pill(gg, closeX, closeY, closeX + closeW, closeY + 14, hoverClose ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
        gg.method_51433(this.field_22793, closeText, closeX + 5, closeY + 3, hoverClose ? Theme.GOLD : Theme.DIM, false);
        closeHit = new int[] { closeX, pY + 8, closeW, 14 };
        y += 26;
        gg.method_51433(this.field_22793, "当前版本", pX + 16, y, Theme.DIM2, false);
        gg.method_51433(this.field_22793, cur.isEmpty() ? "?" : cur, pX + 92, y, Theme.WHITE, false);
        y += 16;
        gg.method_51433(this.field_22793, "最新版本", pX + 16, y, Theme.DIM2, false);
        gg.method_51433(this.field_22793, lat.isEmpty() ? "?" : lat, pX + 92, y, Theme.GREEN, false);
        y += 22;
        gg.method_25294(pX + 14, y - 6, pX + pW - 14, y - 5, Theme.LINE);
        gg.method_51433(this.field_22793, "更新内容", pX + 16, y, Theme.DIM2, false);
        y += 15;
        // A non-empty installStatus replaces the notes as the body and turns it green. Empty notes
        // fall back to a fixed placeholder.
        boolean result = UpdateCheck.installStatus != null && !UpdateCheck.installStatus.isEmpty();
        String body = result ? UpdateCheck.installStatus : (UpdateCheck.notes != null && !UpdateCheck.notes.isEmpty() ? UpdateCheck.notes : "（后台没有填写更新说明）");
        for (String ln : Text.wrap(this.field_22793, body, pW - 34).subList(0, Math.min(5, Text.wrap(this.field_22793, body, pW - 34).size()))) {
            gg.method_51433(this.field_22793, ln, pX + 16, y, result ? Theme.GREEN : Theme.DIM, false);
            y += 11;
        }
        // Two equal buttons with a 14 gap, 34 up from the bottom. E.g. pW 380 gives bw 167, ax
        // pX+16 and bx pX+197.
        int by = pY + pH - 34, bw = (pW - 46) / 2;
        int ax = pX + 16, bx = ax + bw + 14;
        boolean hoverGo = mouseX >= ax && mouseX <= ax + bw && mouseY >= by && mouseY <= by + 20;
        boolean hoverLater = mouseX >= bx && mouseX <= bx + bw && mouseY >= by && mouseY <= by + 20;
        boolean installed = UpdateCheck.installStatus != null && !UpdateCheck.installStatus.isEmpty();
        String goText = installed ? "关闭" : "立即更新";
        Chrome.pill(gg, ax, by, ax + bw, by + 20, hoverGo ? Theme.GOLD : Theme.PILL_SOFT_H);
        gg.method_51433(this.field_22793, goText, ax + (bw - this.field_22793.method_1727(goText)) / 2, by + 6, hoverGo ? Theme.BTN_TEXT_PRI : Theme.GOLD_LIGHT, false);
        goHit = new int[] { ax, by, bw, 20 };
        // Reset on every render, so once installStatus becomes non-empty the hidden later button
        // stops taking clicks.
        laterHit = null;
        if (!installed) {
            Chrome.pill(gg, bx, by, bx + bw, by + 20, hoverLater ? Theme.PILL_SOFT_H : Theme.PILL_SOFT);
            gg.method_51433(this.field_22793, "稍后", bx + (bw - this.field_22793.method_1727("稍后")) / 2, by + 6, Theme.DIM, false);
            laterHit = new int[] { bx, by, bw, 20 };
        }
    }

    /**
     * Close and later are tested before go. Any click returns true, even one outside every button.
     */
    @Override protected boolean onClickVirtual(double mouseX, double mouseY, int button, boolean doubleClick) {
        if (hit(closeHit, mouseX, mouseY) || hit(laterHit, mouseX, mouseY)) {
            UpdateCheck.dismissed = true;
            field_22787.method_1507(parent);
            return true;
        }
        if (hit(goHit, mouseX, mouseY)) {
            if (UpdateCheck.installStatus != null && !UpdateCheck.installStatus.isEmpty()) {
                UpdateCheck.dismissed = true;
                field_22787.method_1507(parent);
            } else UpdateCheck.installNow();
            return true;
        }
        return true;
    }
    private static boolean hit(int[] r, double x, double y) { return r != null && x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3]; }
    @Override public boolean method_25421() { return false; }
    /**
     * Same path as the close button, so dismissed is set however the screen is left.
     */
    @Override public void method_25419() { UpdateCheck.dismissed = true; field_22787.method_1507(parent); }
}

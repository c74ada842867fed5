/*
 * A small dialog for sending money to one named player. initVirtual sizes and centres the panel
 * and adds two text fields and two buttons. The send button runs its checks in order and then
 * sends a pay command through the player's connection. The status string is the only feedback:
 * send overwrites it on each failed check, and renderVirtual draws it trimmed to the panel width.
 */
package com.daldavik.ui;

import com.daldavik.MoneyLog;

import net.minecraft.class_2561;
import net.minecraft.class_342;

/** 打赏/转账：走 /pay 转账，不受距离限制，目标须在线。
 *  填写金额（必填，至少 100）与留言（可空，记入账本备注），执行 /pay &lt;名&gt; &lt;额&gt;，并记入打赏账本。 */
public class TipScreen extends ScaledScreen {
    /**
     * Screen shown again when this one closes.
     */
    private final ScaledScreen parent;
    private final String target;
    // 面板位置与尺寸
    private int pX, pY;
    private int pW = 260;
    private int pH = 150;
    private class_342 amountField, noteField;
    private String status = "走转账（/pay），不受距离限制；备注会记进账本";

    public TipScreen(ScaledScreen parent, String target) {
        super(class_2561.method_43470("打赏"));
        this.parent = parent;
        this.target = target;
    }

    @Override
    protected void initVirtual() {
        // Width is screen width minus 16, clamped to 220–320; e.g. a 300-wide screen gives 284.
        // Height is clamped to 140–170 the same way, and then both are centred.
        pW = Math.max(220, Math.min(320, field_22789 - 16));
        pH = Math.max(140, Math.min(170, field_22790 - 8));
        pX = (field_22789 - pW) / 2;
        pY = (field_22790 - pH) / 2;
        amountField = new ChromeEditBox(field_22793, pX + 16, pY + 40, pW - 32, 20, class_2561.method_43470("金额"));
        amountField.method_47404(class_2561.method_43470("打赏金额（云币）"));
        amountField.method_1880(12);
        method_37063(amountField);
        noteField = new ChromeEditBox(field_22793, pX + 16, pY + 68, pW - 32, 20, class_2561.method_43470("留言"));
        noteField.method_47404(class_2561.method_43470("留言（可留空）"));
        noteField.method_1880(30);
        method_37063(noteField);
        method_37063(new ChromeButton(pX + 16, pY + pH - 30, 80, 20, "打赏 →", true, this::send));
        method_37063(new ChromeButton(pX + 102, pY + pH - 30, 70, 20, "← 返回", false, this::method_25419));
    }

    /**
     * A null lookup result or any Throwable counts as offline, so send stops early instead of
     * failing.
     */
    private static boolean isOnline(String name) {
        try {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            return mc.method_1562() != null && mc.method_1562().method_2874(name) != null; // 在当前玩家列表中查找
        } catch (Throwable t) { return false; }
    }

    /**
     * Checks run in order: online, parses as a long, positive, at least 100. The first failure
     * sets status and keeps the screen open. E.g. "50" parses but stops at the minimum, while ""
     * or "1e3" fails parseLong.
     */
    private void send() {
        if (!isOnline(target)) { status = target + " 当前不在线，无法打赏/转账"; return; }
        String amt = amountField.method_1882().trim();
        long n;
        try { n = Long.parseLong(amt); } catch (Exception e) { status = "金额要填正整数"; return; }
        if (n <= 0) { status = "金额要填正整数"; return; }
        if (n < 100) { status = "服务器要求最低转账 100 云币"; return; }
        String note = noteField.method_1882().trim();
        try {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            // If the player or its field_3944 is null, no command is sent and nothing is logged.
            if (mc.field_1724 != null && mc.field_1724.field_3944 != null) {
                mc.field_1724.field_3944.method_45730("pay " + target + " " + n); // 服务器内置 /pay 转账
                // 登记这笔打赏，留言为空时记为「打赏」
                MoneyLog.expectTip(target, n, note.isEmpty() ? "打赏" : note);
            }
        } catch (Throwable ignored) {}
        com.daldavik.Toasts.push("已转账 " + n + " 云币给 " + target + (note.isEmpty() ? "" : "（备注：打赏/" + note + "）"));
        method_25419();
    }

    @Override
    protected void renderBackgroundVirtual(net.minecraft.class_332 gg, int mouseX, int mouseY, float partialTick) {
        com.daldavik.ui.Chrome.background(gg, this.field_22789, this.field_22790);
        com.daldavik.ui.Chrome.panel(gg, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(net.minecraft.class_332 gg, int mouseX, int mouseY, float partialTick) {
        super.renderVirtual(gg, mouseX, mouseY, partialTick);
        gg.method_51433(field_22793, "打赏给 " + target, pX + 16, pY + 12, Theme.GOLD, false);
        // Trimmed to pW-32, so a long message such as an offline notice ends in an ellipsis inside
        // the panel.
        gg.method_51433(field_22793, com.daldavik.ui.Text.trim(field_22793, status, pW - 32), pX + 16, pY + 92, Theme.DIM2, false);
    }

    /**
     * Returns to parent without touching any other state. The back button and a completed send
     * both end here.
     */
    @Override public void method_25419() { this.field_22787.method_1507(parent); }
}

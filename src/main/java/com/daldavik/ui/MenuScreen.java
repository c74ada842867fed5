/*
 * Shows a centered list of menu entries and switches to the matching screen when one is
 * left-clicked. initVirtual fills the ids and labels lists and precomputes each row's top edge in
 * rows; renderVirtual and onClickVirtual then test the same row rectangles, so an index i names
 * one entry in all three. Every destination is handed the board parent, and closing returns to it.
 */
package com.daldavik.ui;

import com.daldavik.ChatLog;
import com.daldavik.Session;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/**
 * 功能菜单：私聊 / 找玩家 / 钱包 / 设置 / 我的 / 后台 的入口。
 * 居中弹层窗口，点完自动跳走。
 */
public class MenuScreen extends ScaledScreen {
    private final BoardScreen parent;
    private int pX, pY, pW, pH;
    private final List<String> ids = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    public MenuScreen(BoardScreen parent) {
        super(class_2561.method_43470("菜单"));
        this.parent = parent;
    }

    private int[] rows = new int[0];

    @Override
    protected void initVirtual() {
        // Cleared first because initVirtual runs again on each rebuild; the unread count and the
        // admin entry are read fresh each time.
        ids.clear(); labels.clear();
        add("pm", "私聊" + (ChatLog.unread() > 0 ? "（" + ChatLog.unread() + "）" : ""));
        add("find", "找玩家（在线列表）");
        add("wallet", "钱包 / 账本");
        add("settings", "设置（界面比例 / 主题 / 语音）");
        add("me", "我的（贡献 / 通知 / 资料）");
        if (Session.isAdminLoggedIn()) add("admin", "后台管理");

        pW = Math.min(320, Math.max(220, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        // Height fits header, rows and footer, capped at the window height minus 8. Example: five
        // entries give 44+5*26+34=208, and the admin entry adds 26 for 234.
        pH = Math.min(44 + ids.size() * 26 + 34, field_22790 - 8);
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));
        rows = new int[ids.size()];
        // Rows are 22px tall on a 26px pitch, leaving a 4px gap between them.
        for (int i = 0; i < rows.length; i++) rows[i] = pY + 34 + i * 26;
        method_37063(class_4185.method_46430(class_2561.method_43470("返回"), b -> method_25419())
                .method_46434(pX + 16, pY + pH - 26, pW - 32, 20).method_46431());
    }

    private void add(String id, String label) { ids.add(id); labels.add(label); }

    @Override
    protected void renderBackgroundVirtual(class_332 c, int mx, int my, float pt) {
        Chrome.background(c, field_22789, field_22790);
        Chrome.panel(c, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 c, int mx, int my, float pt) {
        super.renderVirtual(c, mx, my, pt);
        c.method_25300(field_22793, "功能菜单", field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        for (int i = 0; i < rows.length; i++) {
            int y = rows[i];
            // The same box as the click test in onClickVirtual, so the highlight matches what a
            // click will hit.
            boolean hov = mx >= pX + 12 && mx <= pX + pW - 12 && my >= y && my <= y + 22;
            Chrome.row(c, pX + 12, y, pX + pW - 12, y + 22, hov, Theme.GOLD);
            c.method_51433(field_22793, Text.trim(field_22793, labels.get(i), pW - 50), pX + 20, y + 6, Theme.WHITE, false);
            c.method_51433(field_22793, ">", pX + pW - 24, y + 6, hov ? Theme.GOLD : Theme.DIM2, false);
        }
    }

    @Override
    protected boolean onClickVirtual(double mx, double my, int btn, boolean dbl) {
        // Only the left button acts; a click on any row returns true even if its id matches no
        // case.
        if (btn != 0) return false;
        for (int i = 0; i < rows.length; i++) {
            int y = rows[i];
            if (mx >= pX + 12 && mx <= pX + pW - 12 && my >= y && my <= y + 22) {
                switch (ids.get(i)) {
                    case "pm" -> field_22787.method_1507(new MessagesScreen(parent));
                    case "find" -> field_22787.method_1507(new PlayerFinderScreen(parent));
                    case "wallet" -> field_22787.method_1507(new MoneyScreen(parent));
                    case "settings" -> field_22787.method_1507(new SettingsScreen(parent));
                    // Switches the board to tab 2, then returns to it through method_25419.
                    case "me" -> { parent.jumpTab(2); method_25419(); }
                    case "admin" -> field_22787.method_1507(new AdminHubScreen(parent));
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}

/*
 * Edits the signed-in account's contact QQ, nickname and password through three PUT requests, and
 * toggles and persists the light/dark theme. Each input row has its own save button. All three
 * save methods share the busy flag, so only one request runs at a time, and report through status
 * and statusColor, which renderVirtual draws above the account line. Successful QQ and name saves
 * are written back into Session.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.GuildConfig;
import com.daldavik.Json;
import com.daldavik.Session;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** 个人资料：修改联系 QQ、昵称、密码（走 /api/users/me/*），并切换主题。 */
public class ProfileScreen extends ScaledScreen {
    private final class_437 parent;
    private class_342 qqField, nameField, oldPassField, newPassField;
    private String status = "";
    private int statusColor = Theme.DIM;
    private boolean busy;
    /**
     * pH's initial 170 is replaced in initVirtual.
     */
    private int pX, pY, pW, pH = 170;

    public ProfileScreen(class_437 parent) {
        super(class_2561.method_43470("个人资料"));
        this.parent = parent;
    }

    @Override protected void initVirtual() {
        pW = Math.min(360, Math.max(220, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        // pH stays between 150 and 170.
        pH = Math.min(170, Math.max(150, field_22790 - 8));
        // Centres the panel, but keeps its bottom at least 4 above the screen edge and its top at
        // least 4 below; for a 160-high screen pH = 152 and pY = max(4, min(4, 4)) = 4.
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));

        // iw leaves 96 pixels for the 16 left margin, a 6 gap, the 64-wide button and a 10 right
        // margin.
        int ix = pX + 16, iw = pW - 96, btnW = 64;
        int y = pY + 32;

        qqField = new ChromeEditBox(field_22793, ix, y, iw, 18, class_2561.method_43470("QQ"));
        // The 12-character limit matches the upper bound of the QQ check.
        qqField.method_1880(12);
        qqField.method_47404(class_2561.method_43470("联系 QQ（5-12 位数字）"));
        qqField.method_1852(Session.qq == null ? "" : Session.qq);
        method_37063(qqField);
        method_37063(class_4185.method_46430(class_2561.method_43470("保存 QQ"), b -> save_qq())
                .method_46434(ix + iw + 6, y, btnW, 20).method_46431());
        y += 30;

        nameField = new ChromeEditBox(field_22793, ix, y, iw, 18, class_2561.method_43470("昵称"));
        nameField.method_1880(20);
        nameField.method_47404(class_2561.method_43470("新昵称（改后账号名同步变化）"));
        nameField.method_1852(Session.name == null ? "" : Session.name);
        method_37063(nameField);
        method_37063(class_4185.method_46430(class_2561.method_43470("改昵称"), b -> save_name())
                .method_46434(ix + iw + 6, y, btnW, 20).method_46431());
        y += 30;

        // Two password fields share iw with a 6-pixel gap; iw = 264 gives half = 129.
        int half = (iw - 6) / 2;
        oldPassField = new ChromeEditBox(field_22793, ix, y, half, 18, class_2561.method_43470("旧密码"));
        oldPassField.method_1880(40);
        oldPassField.method_47404(class_2561.method_43470("当前密码"));
        method_37063(oldPassField);
        newPassField = new ChromeEditBox(field_22793, ix + half + 6, y, half, 18, class_2561.method_43470("新密码"));
        newPassField.method_1880(40);
        newPassField.method_47404(class_2561.method_43470("新密码"));
        method_37063(newPassField);
        method_37063(class_4185.method_46430(class_2561.method_43470("改密码"), b -> save_pass())
                .method_46434(ix + iw + 6, y, btnW, 20).method_46431());

        // 底部两颗小按钮：主题切换 · 返回
        int by = pY + pH - 28, bw = (pW - 44) / 2;
        // Toggling flips the theme, stores "light" or "dark" in the config, saves it and relabels
        // the button.
        method_37063(class_4185.method_46430(class_2561.method_43470(theme_label()), b -> {
            Theme.apply(!Theme.light);
            GuildConfig.get().theme = Theme.light ? "light" : "dark";
            GuildConfig.save();
            b.method_25355(class_2561.method_43470(theme_label()));
        }).method_46434(pX + 16, by, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("返回"),
                b -> method_25419()).method_46434(pX + 16 + bw + 6, by, bw, 20).method_46431());
    }

    private String theme_label() { return Theme.light ? "主题：浅色" : "主题：深色"; }

    private void save_qq() {
        // A second click while a request is pending is ignored.
        if (busy) return;
        String qq = qqField.method_1882().trim();
        // The whole trimmed text must be 5 to 12 digits 0-9, so "12345" passes and "1234" or
        // "12a45" fail.
        if (!qq.matches("\\d{5,12}")) { fail("联系 QQ 应为 5-12 位数字"); return; }
        busy = true; status = "保存中…"; statusColor = Theme.GOLD;
        JsonObject b = new JsonObject();
        b.addProperty("qq", qq);
        Api.put("/api/users/me/qq", b, r -> {
            busy = false;
            // busy is cleared whatever the outcome; Session.qq changes only on success.
            if (r.ok) { Session.qq = qq; ok("QQ 已更新"); } else fail(r.message());
        });
    }

    private void save_name() {
        if (busy) return;
        String name = nameField.method_1882().trim();
        // Length is counted in UTF-16 chars.
        if (name.isEmpty() || name.length() > 20) { fail("昵称不能为空且不超过 20 字"); return; }
        // The special-character check is skipped when the name equals the current Session.name, so
        // an unchanged name can be resaved.
        if (!name.equals(Session.name) && name.matches(".*[<>&\"'`\\\\].*")) {
            fail("昵称不能包含特殊字符"); return;
        }
        busy = true; status = "保存中…"; statusColor = Theme.GOLD;
        JsonObject b = new JsonObject();
        b.addProperty("name", name);
        Api.put("/api/users/me/name", b, r -> {
            busy = false;
            if (r.ok) {
                // Takes the server's "name" field, passing the submitted name as the fallback
                // argument, then applies it to the session.
                Session.name = Json.str(r.json, "name", name);
                Session.applyNameOnly(Session.name);
                ok("昵称已改为 " + Session.name);
            } else fail(r.message());
        });
    }

    private void save_pass() {
        if (busy) return;
        // The old password is not checked locally; the server decides.
        String oldp = oldPassField.method_1882();
        String nextp = newPassField.method_1882();
        if (nextp.length() < 4) { fail("新密码至少 4 位"); return; }
        busy = true; status = "保存中…"; statusColor = Theme.GOLD;
        JsonObject b = new JsonObject();
        b.addProperty("old", oldp);
        b.addProperty("next", nextp);
        Api.put("/api/users/me/pass", b, r -> {
            busy = false;
            if (r.ok) {
                // Both password fields are cleared only after a successful change.
                oldPassField.method_1852("");
                newPassField.method_1852("");
                ok("密码已修改");
            } else fail(r.message());
        });
    }

    /**
     * Green status for success, red for failure; saves in progress set gold directly.
     */
    private void ok(String m) { status = m; statusColor = Theme.GREEN; }
    private void fail(String m) { status = m; statusColor = Theme.RED; }

    @Override protected void renderBackgroundVirtual(class_332 g, int mx, int my, float dt) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override public void renderVirtual(class_332 g, int mx, int my, float dt) {
        super.renderVirtual(g, mx, my, dt);
        g.method_25300(field_22793, "个人资料（与网页账号互通）", field_22789 / 2, pY + 10, Theme.GOLD_LIGHT);
        // Shows Session.name, which a successful nickname change updates.
        g.method_51433(field_22793, "当前账号：" + Session.name, pX + 16, pY + pH - 44, Theme.DIM2, false);
        if (!status.isEmpty()) {
            g.method_25300(field_22793, Text.trim(field_22793, status, pW - 24), field_22789 / 2,
                    pY + pH - 58, statusColor);
        }
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}

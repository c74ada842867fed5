/*
 * Lets an admin change one player's QQ, password or both through the admin API, then returns to
 * the parent screen. initVirtual lays out a centred panel with two text fields and Save/Cancel
 * buttons, and save() reads those fields. It sends the QQ update first and, only if that succeeds,
 * the password update from afterQq. The busy flag and the status text and colour are shared across
 * these steps. The API callbacks write them, and renderVirtual reads them on every frame.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

/** Sets a player's QQ and/or password. */
public class UserEditScreen extends ScaledScreen {
    private final ScaledScreen parent;
    private final String player;
    private class_342 qqField, passField;
    private String status = "";
    private int statusColor = Theme.DIM;
    private boolean busy;

    /**
     * Only pH has an initializer; initVirtual recomputes all four on every layout.
     */
    private int pX, pY, pW, pH = 160;

    public UserEditScreen(ScaledScreen parent, String player) {
        super(class_2561.method_43470("修改玩家"));
        this.parent = parent;
        this.player = player;
    }

    @Override
    protected void initVirtual() {
        // The panel is clamped to a 230–320 width and centred; for a width of 400 it gets min(320,
        // max(230, 384)) = 320, so pX = 40.
        pW = Math.min(320, Math.max(230, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        pH = Math.min(168, Math.max(130, field_22790 - 8));
        // The panel is centred vertically but kept at least 4 from both edges. For a height of
        // 240, pH = 168 and pY = max(4, min(36, 68)) = 36.
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));

        int fx = pX + 16, fw = pW - 32;
        qqField = new ChromeEditBox(field_22793, fx, pY + 40, fw, 18, class_2561.method_43470("QQ"));
        qqField.method_1880(12);
        qqField.method_47404(class_2561.method_43470("联系 QQ（留空则不修改）"));
        method_37063(qqField);

        passField = new ChromeEditBox(field_22793, fx, pY + 74, fw, 18, class_2561.method_43470("新密码"));
        passField.method_1880(40);
        passField.method_47404(class_2561.method_43470("新密码（留空则不修改）"));
        method_37063(passField);

        // The two buttons split the field width with a 6-unit gap and sit 26 above the panel
        // bottom, below the status line drawn at pH - 42.
        int bw = (fw - 6) / 2, by = pY + pH - 26;
        method_37063(class_4185.method_46430(class_2561.method_43470("保存"), b -> save())
                .method_46434(fx, by, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("取消"), b -> method_25419())
                .method_46434(fx + bw + 6, by, bw, 20).method_46431());
    }

    private void save() {
        // This blocks a second submission while a request is still pending; every path that ends
        // the request clears busy.
        if (busy) return;
        // The QQ is trimmed but the password is taken as typed, so spaces in a password are kept.
        final String qq = qqField.method_1882().trim();
        final String pass = passField.method_1882();
        if (qq.isEmpty() && pass.isEmpty()) {
            status = "QQ 和新密码至少填一个";
            statusColor = Theme.RED;
            return;
        }
        busy = true;
        status = "保存中…";
        statusColor = Theme.GOLD;
        if (!qq.isEmpty()) {
            JsonObject body = new JsonObject();
            body.addProperty("qq", qq);
            // The password request is chained inside this callback, so a failed QQ update stops
            // before the password is sent, and its error stays on screen.
            Api.adminPut("/api/users/" + player, body, r -> {
                if (!r.ok) { busy = false; status = r.message(); statusColor = Theme.RED; return; }
                afterQq(pass);
            });
        } else {
            afterQq(pass);
        }
    }

    private void afterQq(String pass) {
        // Reached with an empty password only when the QQ update has already succeeded, so the
        // save counts as finished.
        if (pass == null || pass.isEmpty()) {
            busy = false;
            status = "已保存";
            statusColor = Theme.GREEN;
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("pass", pass);
        Api.adminPut("/api/users/" + player + "/pass", body, r -> {
            busy = false;
            // Only the password field is cleared on success; the QQ text stays in place.
            if (r.ok) { status = "QQ / 密码已更新"; statusColor = Theme.GREEN; passField.method_1852(""); }
            else { status = r.message(); statusColor = Theme.RED; }
        });
    }

    @Override
    protected void renderBackgroundVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        Chrome.background(ctx, field_22789, field_22790);
        Chrome.panel(ctx, pX, pY, pX + pW, pY + pH);
    }

    @Override
    protected void renderVirtual(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.renderVirtual(ctx, mouseX, mouseY, delta);
        ctx.method_25300(field_22793, "修改玩家：" + player, field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        ctx.method_51433(field_22793, "QQ", pX + 16, pY + 30, Theme.DIM2, false);
        ctx.method_51433(field_22793, "密码", pX + 16, pY + 64, Theme.DIM2, false);
        if (!status.isEmpty()) {
            // The status is cut to the panel width minus 24 so long server messages stay inside
            // the panel.
            ctx.method_25300(field_22793, Text.trim(field_22793, status, pW - 24),
                    field_22789 / 2, pY + pH - 42, statusColor);
        }
    }

    @Override
    public void method_25419() {
        // The Cancel button calls this too, so Cancel and closing the screen both go back to the
        // same parent.
        field_22787.method_1507(parent);
    }
}

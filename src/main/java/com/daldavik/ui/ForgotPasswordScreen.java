/*
 * Collects a player name and registration QQ number, asks the server to send a verification code,
 * then submits the name, code and new password to reset the password. sendCode and reset each
 * check their inputs, set busy with a gold in-progress status, and post a JSON body through
 * Api.post. The callback clears busy and routes the result to ok or fail, which only set the
 * status text and colour that renderVirtual draws on later frames. Because both actions return
 * early while busy is set, only one request is outstanding at a time. initVirtual computes the
 * panel bounds, and the rendering and button positions depend on those values.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Forgot-password flow: name + QQ → QQ-mail code (10 min) → new password. */
public class ForgotPasswordScreen extends ScaledScreen {
    private final class_437 parent;
    private class_342 nameField;
    private class_342 qqField;
    private class_342 codeField;
    private class_342 passField;
    private String status = "";
    private int statusColor = Theme.DIM;
    private boolean busy;
    private int pX, pY, pW, pH = 196;

    public ForgotPasswordScreen(class_437 parent) {
        super(class_2561.method_43470("忘记密码"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        // The panel width is clamped to 190..300 with an 8-pixel margin on each side, e.g. a width
        // of 250 gives pW 234 and pX 8.
        pW = Math.min(300, Math.max(190, this.field_22789 - 16));
        pX = (this.field_22789 - pW) / 2;
        pH = Math.min(196, Math.max(160, this.field_22790 - 8));
        // The panel is centred vertically but kept at least 4 pixels from the top and bottom, e.g.
        // a height of 180 gives pH 172 and both bounds give pY 4.
        pY = Math.max(4, Math.min(this.field_22790 / 2 - pH / 2, this.field_22790 - pH - 4));
        int w = pW - 40;
        int x = (this.field_22789 - w) / 2;
        int y = pY + 32;
        this.nameField = new ChromeEditBox(this.field_22793, x, y, w, 18, class_2561.method_43470("昵称"));
        this.nameField.method_1880(20);
        this.nameField.method_47404(class_2561.method_43470("游戏昵称"));
        this.method_37063(this.nameField);
        y += 24;
        this.qqField = new ChromeEditBox(this.field_22793, x, y, w, 18, class_2561.method_43470("QQ"));
        this.qqField.method_1880(12);
        this.qqField.method_47404(class_2561.method_43470("注册时填的联系 QQ"));
        this.method_37063(this.qqField);
        y += 30;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("发送验证码到 QQ 邮箱"), b -> this.sendCode())
                .method_46434(x, y, w, 20).method_46431());
        y += 28;
        // The code and password fields split the row width less a 6-pixel gap, e.g. w 260 gives
        // two 127-wide boxes, with the password box starting at x + 133.
        this.codeField = new ChromeEditBox(this.field_22793, x, y, (w - 6) / 2, 18, class_2561.method_43470("验证码"));
        this.codeField.method_1880(6);
        this.codeField.method_47404(class_2561.method_43470("6 位验证码"));
        this.method_37063(this.codeField);
        this.passField = new ChromeEditBox(this.field_22793, x + (w - 6) / 2 + 6, y, (w - 6) / 2, 18, class_2561.method_43470("新密码"));
        this.passField.method_1880(40);
        this.passField.method_47404(class_2561.method_43470("新密码"));
        this.method_37063(this.passField);

        // The bottom buttons are anchored to the panel bottom rather than to y, so the status line
        // at pY + pH - 42 always sits just above them.
        int y2 = pY + pH - 26;
        int bw = (w - 6) / 2;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("重置密码"), b -> this.reset())
                .method_46434(x, y2, bw, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("返回"), b -> this.method_25419())
                .method_46434(x + bw + 6, y2, bw, 20).method_46431());
    }

    private void sendCode() {
        if (this.busy) return;
        String name = this.nameField.method_1882().trim();
        String qq = this.qqField.method_1882().trim();
        // Missing input is reported locally and no request is sent.
        if (name.isEmpty() || qq.isEmpty()) { fail("请填写昵称和注册 QQ"); return; }
        this.busy = true;
        this.status = "发送中…";
        this.statusColor = Theme.GOLD;
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("qq", qq);
        Api.post("/api/player/forgot", body, r -> {
            this.busy = false;
            if (r.ok) {
                // qq is the trimmed value captured when the request was sent, so the message names
                // the number actually used even if the field was edited meanwhile.
                ok("验证码已发到 " + qq + "@qq.com，10 分钟内有效");
            } else {
                fail(r.message());
            }
        });
    }

    private void reset() {
        if (this.busy) return;
        String name = this.nameField.method_1882().trim();
        String code = this.codeField.method_1882().trim();
        // The password is not trimmed, so surrounding spaces count toward the 4-character minimum
        // and are sent as typed.
        String np = this.passField.method_1882();
        if (name.isEmpty() || code.isEmpty()) { fail("请填写昵称和验证码"); return; }
        if (np.length() < 4) { fail("新密码至少 4 位"); return; }
        this.busy = true;
        this.status = "重置中…";
        this.statusColor = Theme.GOLD;
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("code", code);
        body.addProperty("next", np);
        Api.post("/api/player/reset", body, r -> {
            this.busy = false;
            if (r.ok) {
                ok("密码已重置，请返回登录");
                // Only the code and password are cleared on success, and the name is kept.
                this.passField.method_1852("");
                this.codeField.method_1852("");
            } else {
                fail(r.message());
            }
        });
    }

    private void ok(String msg) { this.status = msg; this.statusColor = Theme.GREEN; }
    private void fail(String msg) { this.status = msg; this.statusColor = Theme.RED; }

    @Override
    protected void renderBackgroundVirtual(net.minecraft.class_332 g, int mx, int my, float td) {
        Chrome.background(g, this.field_22789, this.field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    public void renderVirtual(net.minecraft.class_332 g, int mx, int my, float td) {
        super.renderVirtual(g, mx, my, td);
        g.method_25300(this.field_22793, "忘记密码", this.field_22789 / 2, pY + 8, Theme.GOLD_LIGHT);
        g.method_51433(this.field_22793, "昵称", pX + 20, pY + 22, Theme.DIM, false);
        g.method_51433(this.field_22793, "QQ", pX + 20, pY + 46, Theme.DIM, false);
        // The status is trimmed to the panel width less 16 pixels, so long server messages cannot
        // overflow the panel.
        if (!this.status.isEmpty()) {
            g.method_25300(this.field_22793, Text.trim(this.field_22793, this.status, pW - 16),
                    this.field_22789 / 2, pY + pH - 42, this.statusColor);
        }
    }

    /**
     * Closing the screen, including through the back button, returns to the screen that opened it.
     */
    @Override
    public void method_25419() { this.field_22787.method_1507(this.parent); }
}

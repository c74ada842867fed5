/*
 * Shows a registration panel with nickname, password and contact QQ inputs, and on success signs
 * the user in and moves on to BoardScreen. geom sizes the panel from the virtual width and height
 * that ScaledScreen supplies, and initVirtual places the inputs and buttons relative to that
 * panel. doRegister checks the inputs, posts them through Api and handles the callback. The busy
 * flag, shared by doRegister and its callback, keeps one request in flight, while status and
 * statusColor carry the message drawn under the form.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.Session;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** 注册页：昵称 + 密码 + 联系 QQ；成功即自动登录并进公告栏。 */
public class RegisterScreen extends ScaledScreen {

    private final class_437 parent;
    private class_342 nameField;
    private class_342 passField;
    private class_342 qqField;
    private String status = "";
    private int statusColor = Theme.RED;
    private boolean busy;

    /**
     * Only pH gets an initial value (180); pX, pY and pW start at 0 and are filled in by geom.
     */
    private int pX, pY, pW, pH = 180;

    /**
     * Worked example: a virtual width of 300 and height of 200 give pW = min(240, max(150, 288)) =
     * 240, pX = 30 and pY = max(4, min(20, 16)) = 16, so the panel bottom stays 4 above the edge.
     * The outer max(4, …) keeps the top at least 4 down once the height drops below 188.
     */
    private void geom() {
        pW = Math.min(240, Math.max(150, field_22789 - 12));
        pX = (field_22789 - pW) / 2;
        pY = Math.max(4, Math.min(field_22790 / 2 - 80, field_22790 - pH - 4));
    }

    public RegisterScreen(class_437 parent) {
        super(class_2561.method_43470("注册 · 冒险者公会"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        geom();
        // Inputs are 40 narrower than the panel and centred on the screen, which matches the panel
        // centre because pX is centred the same way.
        int fw = pW - 40;
        int x = (field_22789 - fw) / 2;
        nameField = new ChromeEditBox(field_22793, x, pY + 34, fw, 18, class_2561.method_43470("昵称"));
        nameField.method_1880(20);
        nameField.method_47404(class_2561.method_43470("游戏昵称"));
        method_37063(nameField);

        passField = new ChromeEditBox(field_22793, x, pY + 62, fw, 18, class_2561.method_43470("密码"));
        passField.method_1880(40);
        passField.method_47404(class_2561.method_43470("至少 4 位"));
        method_37063(passField);

        qqField = new ChromeEditBox(field_22793, x, pY + 90, fw, 18, class_2561.method_43470("QQ"));
        qqField.method_1880(12);
        qqField.method_47404(class_2561.method_43470("联系 QQ（5-12 位数字）"));
        method_37063(qqField);

        // The two buttons of width bw sit on either side of the centre line, each 2 away from it;
        // with pW 240, bw = 94.
        int bw = (pW - 52) / 2;
        int bx = field_22789 / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("注册并登录"), b -> doRegister())
                .method_46434(bx - bw - 2, pY + 120, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("返回登录"), b -> field_22787.method_1507(new LoginScreen(parent)))
                .method_46434(bx + 2, pY + 120, bw, 20).method_46431());
        method_48265(nameField);
    }

    private void doRegister() {
        // Re-entry guard: while a request is pending, button clicks and Enter presses return here
        // without sending another request.
        if (busy) return;
        String n = nameField.method_1882().trim();
        String p = passField.method_1882();
        String qq = qqField.method_1882().trim();
        // Checks run in order and stop at the first failure: the trimmed nickname must be
        // non-empty, the untrimmed password (so spaces count) needs at least 4 characters, and the
        // QQ must be 5 to 12 ASCII digits, so "1234" fails and "12345" passes.
        if (n.isEmpty()) { fail("请填写游戏昵称"); return; }
        if (p.length() < 4) { fail("密码至少 4 位"); return; }
        if (!qq.matches("\\d{5,12}")) { fail("联系 QQ 应为 5-12 位数字"); return; }
        busy = true;
        status = "正在注册…";
        statusColor = Theme.GOLD;
        JsonObject data = new JsonObject();
        data.addProperty("name", n);
        data.addProperty("pass", p);
        data.addProperty("qq", qq);
        Api.post("/api/register", data, r -> {
            // busy is cleared before either branch so that a failed attempt can be retried.
            busy = false;
            if (r.ok) {
                // The register response is applied as the login session, so no separate login
                // request follows; BoardScreen gets null rather than this screen as its parent.
                Session.apply(r.json);          // 注册即登录
                field_22787.method_1507(new BoardScreen(null));
            } else {
                fail(r.message());
            }
        });
    }

    private void fail(String msg) { status = msg; statusColor = Theme.RED; }

    @Override
    public boolean method_25404(class_11908 input) {
        // Both the main and the keypad Enter keys submit the form and are consumed; other keys
        // fall through to the base handling.
        if (input.comp_4795() == GLFW.GLFW_KEY_ENTER || input.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) { doRegister(); return true; }
        return super.method_25404(input);
    }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float delta) {
        if (pH == 0) geom();
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    public void renderVirtual(class_332 g, int mouseX, int mouseY, float delta) {
        super.renderVirtual(g, mouseX, mouseY, delta);
        int cx = field_22789 / 2;
        g.method_25300(this.field_22793, "注册冒险者账号", cx, pY + 10, Theme.GOLD_LIGHT);
        g.method_51433(this.field_22793, "昵称", pX + 20, pY + 24, Theme.DIM, false);
        g.method_51433(this.field_22793, "密码", pX + 20, pY + 52, Theme.DIM, false);
        g.method_51433(this.field_22793, "联系 QQ", pX + 20, pY + 80, Theme.DIM, false);
        // The status line appears only once a message has been set, and it is trimmed to the panel
        // width minus 16.
        if (!status.isEmpty()) {
            g.method_25300(this.field_22793, Text.trim(field_22793, status, pW - 16), cx, pY + 148, statusColor);
        }
        g.method_25300(this.field_22793,
                Text.trim(field_22793, "账号与网站 http://203.0.113.10:3002 互通", pW - 16), cx, pY + 164, Theme.DIM2);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}

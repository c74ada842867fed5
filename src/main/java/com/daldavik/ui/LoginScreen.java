/*
 * Shows the login panel, sends the entered name and password to the player login endpoint, and on
 * success applies the session and opens the board. initVirtual lays out fields and buttons from
 * the panel geometry that geom computes, pre-fills them from Session and GuildConfig, and may
 * start one automatic login. doLogin is shared by the login button, the Enter key and that
 * automatic attempt. The busy and status fields carry request state between doLogin, its async
 * callback and renderVirtual.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.GuildConfig;
import com.daldavik.Session;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * 登录页。
 * 打开 GUI 时若设了“记住密码”，自动试登一次。
 */
public class LoginScreen extends ScaledScreen {
    private final class_437 parent;
    private class_342 userField, passField;
    private String status = "";
    private int statusColor = Theme.RED;
    private boolean busy;
    /**
     * Static, so the flag outlives rebuilds and new instances: auto login is attempted at most
     * once while the class stays loaded.
     */
    private static boolean autoLoginTried;
    // chrome 几何（initVirtual 时由 virtual 尺寸算好，render 复用）
    private int pX, pY, pW, pH = 152;
    private int labelUserY, labelPassY, fieldX, fieldW;

    /**
     * Sizes the panel to the window, clamped to 200..300 wide and 240..280 tall, and keeps it 4px
     * clear of the top and bottom when there is room. Example: a 400x300 window gives pW=300,
     * pX=50, pH=280, pY=max(4, min(10, 16))=10, fieldW=252 and fieldX=74.
     */
    private void geom() {
        int W = field_22789, H = field_22790;
        // 面板随窗口伸缩
        pW = Math.min(300, Math.max(200, W - 24)); pX = (W - pW) / 2;
        pH = Math.min(280, Math.max(240, H - 12));
        pY = Math.max(4, Math.min(H / 2 - pH / 2, H - pH - 4));
        fieldW = pW - 48; fieldX = (W - fieldW) / 2;
    }

    public LoginScreen(class_437 parent) {
        super(class_2561.method_43470("登录 · 冒险者公会"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        geom();
        int W = field_22789;
        // bw makes two buttons plus a 4px gap as wide as the fields. For example, pW=300 gives
        // bw=124, and 2*124+4=252=fieldW.
        int bw = (pW - 52) / 2, cx = W / 2;
        labelUserY = pY + 42;
        userField = new ChromeEditBox(field_22793, fieldX, pY + 56, fieldW, 20, class_2561.method_43470("昵称"));
        userField.method_1880(20);
        userField.method_47404(class_2561.method_43470("游戏昵称"));
        // A name from the current Session wins; otherwise the saved user is used, with null
        // treated as empty.
        userField.method_1852(Session.name != null && !Session.name.isEmpty() ? Session.name
                : (GuildConfig.get().savedUser == null ? "" : GuildConfig.get().savedUser));
        method_37063(userField);

        labelPassY = pY + 92;
        passField = new ChromeEditBox(field_22793, fieldX, pY + 106, fieldW, 20, class_2561.method_43470("密码"));
        passField.method_1880(40);
        passField.method_47404(class_2561.method_43470("密码"));
        // The password is filled only while remember is on; the stored value goes through
        // GuildConfig.deobf here, as doLogin stores it through GuildConfig.obf.
        if (GuildConfig.get().rememberPass) passField.method_1852(GuildConfig.deobf(GuildConfig.get().savedPass));
        method_37063(passField);

        method_37063(new ChromeButton(cx - bw - 2, pY + 144, bw, 20, "登录", true, () -> doLogin()));
        method_37063(new ChromeButton(cx + 2, pY + 144, bw, 20, "注册账号", false,
                () -> field_22787.method_1507(new RegisterScreen(this))));
        method_37063(new ChromeButton(cx - bw - 2, pY + 170, bw, 20, "忘记密码", false,
                () -> field_22787.method_1507(new ForgotPasswordScreen(this))));
        method_37063(new ChromeButton(cx + 2, pY + 170, bw, 20, "返回", false, () -> method_25419()));

        boolean remember = GuildConfig.get().rememberPass;
        method_37063(new ChromeButton(cx - bw - 2, pY + 196, bw, 18, "记住密码: " + (remember ? "开" : "关"), false, () -> {
            GuildConfig c = GuildConfig.get(); c.rememberPass = !c.rememberPass;
            // Turning remember off wipes the saved name and password at once, not only at the next
            // login.
            if (!c.rememberPass) { c.savedUser = ""; c.savedPass = ""; }
            GuildConfig.save();
            this.method_41843(); // 重建按钮刷新文字
        }));
        method_37063(new ChromeButton(cx + 2, pY + 196, bw, 18, "管理员登录", false,
                () -> field_22787.method_1507(new AdminLoginScreen(this))));

        method_48265(userField);

        // 记住密码且未登录：开 GUI 自动试登一次（只试一次）
        if (!autoLoginTried && GuildConfig.get().rememberPass && !Session.isLoggedIn()
                && !userField.method_1882().trim().isEmpty() && !passField.method_1882().isEmpty()) {
            autoLoginTried = true;
            doLogin();
        }
    }

    private void doLogin() {
        // Ignores repeat presses from the button, Enter or the auto attempt while a request is in
        // flight; the callback clears busy first.
        if (busy) return;
        String n = userField.method_1882().trim(), pass = passField.method_1882();
        if (n.isEmpty() || pass.isEmpty()) { status = "请输入昵称和密码"; statusColor = Theme.RED; return; }
        busy = true; status = "正在登录…"; statusColor = Theme.GOLD;
        JsonObject b = new JsonObject(); b.addProperty("name", n); b.addProperty("pass", pass);
        Api.post("/api/player/login", b, r -> {
            busy = false;
            if (r.ok) {
                Session.apply(r.json);
                GuildConfig c = GuildConfig.get();
                // Uses rememberPass as it stands when the response arrives, so toggling it during
                // the request decides what is saved.
                if (c.rememberPass) { c.savedUser = n; c.savedPass = GuildConfig.obf(pass); }
                else { c.savedUser = ""; c.savedPass = ""; }
                GuildConfig.save();
                // An existing BoardScreen parent is refreshed and shown again; any other parent is
                // replaced by a fresh board.
                if (this.parent instanceof BoardScreen bs) {
                    bs.refresh(true);
                    field_22787.method_1507(bs);
                } else field_22787.method_1507(new BoardScreen(null));
            } else { status = r.message(); statusColor = Theme.RED; }
        });
    }

    @Override
    public boolean method_25404(class_11908 evt) {
        // Either Enter key starts a login whichever field has focus, and the key is consumed.
        if (evt.comp_4795() == GLFW.GLFW_KEY_ENTER || evt.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) { doLogin(); return true; }
        return super.method_25404(evt);
    }

    @Override
    protected void renderBackgroundVirtual(class_332 c, int mx, int my, float pt) {
        if (pH == 0) geom();
        Chrome.background(c, field_22789, field_22790);
        Chrome.panel(c, pX, pY, pX + pW, pY + pH);
    }

    @Override
    public void renderVirtual(class_332 c, int mx, int my, float pt) {
        super.renderVirtual(c, mx, my, pt);
        int W = field_22789;
        int cx = W / 2;
        c.method_25300(field_22793, "冒险者公会 · 任务公告板", cx, pY + 10, Theme.GOLD_LIGHT);
        c.method_51433(field_22793, "昵称", fieldX, labelUserY, Theme.DIM, false);
        c.method_51433(field_22793, "密码", fieldX, labelPassY, Theme.DIM, false);
        // The status line sits at pY+131, between the password field ending at pY+126 and the
        // first button row at pY+144.
        if (!status.isEmpty()) c.method_25300(field_22793, status, cx, pY + 131, statusColor);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}

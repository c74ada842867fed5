/*
 * Collects an admin account and password and posts them to /api/admin/login. On success it stores
 * the returned token and name in Session and GuildConfig, then opens AnnouncementAdminScreen. The
 * login button and the Enter key both go through login, which a busy flag guards while a request
 * is pending. fail sets the red status text that renderVirtual draws, and both cancel and close
 * return to the parent screen.
 */
package com.daldavik.ui;

import com.google.gson.JsonObject;
import com.daldavik.Api;
import com.daldavik.GuildConfig;
import com.daldavik.Json;
import com.daldavik.Session;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** Admin login: exchanges username/password for an admin token. */
public class AdminLoginScreen extends ScaledScreen {

    private final class_437 parent;
    private class_342 userField, passField;
    private String status = "";
    private int statusColor = Theme.RED;
    /**
     * Set while the login request is pending; login returns early while it is true.
     */
    private boolean busy;

    /**
     * Panel height is fixed at 210; only the width and position adapt.
     */
    private int pX, pY, pW, pH = 210;

    public AdminLoginScreen(class_437 parent) {
        super(class_2561.method_43470("管理员登录"));
        this.parent = parent;
    }

    @Override
    protected void initVirtual() {
        pW = Math.min(260, Math.max(170, field_22789 - 16));
        pX = (field_22789 - pW) / 2;
        // pY centers the panel but stays 4px from the edges. On a 180-tall screen both candidates
        // are negative, so pY becomes 4.
        pY = Math.max(4, Math.min(field_22790 / 2 - pH / 2, field_22790 - pH - 4));
        int fw = pW - 40, fx = (field_22789 - fw) / 2;
        int btnW = (pW - 52) / 2;
        int bx = field_22789 / 2;

        userField = new ChromeEditBox(field_22793, fx, pY + 30, fw, 20, class_2561.method_43470("管理员账号"));
        userField.method_1880(20);
        userField.method_47404(class_2561.method_43470("管理员账号"));
        // Prefills the last admin name from Session, or leaves the field empty when none is
        // stored.
        userField.method_1852(Session.adminName == null ? "" : Session.adminName);
        method_37063(userField);

        passField = new ChromeEditBox(field_22793, fx, pY + 74, fw, 20, class_2561.method_43470("密码"));
        passField.method_1880(40);
        passField.method_47404(class_2561.method_43470("密码"));
        method_37063(passField);

        method_37063(class_4185.method_46430(class_2561.method_43470("登录"), b -> login())
                .method_46434(bx - btnW - 2, pY + 108, btnW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("取消"), b -> method_25419())
                .method_46434(bx + 2, pY + 108, btnW, 20).method_46431());

        method_48265(userField);
    }

    private void login() {
        if (busy) return;
        String user = userField.method_1882().trim();
        // The password is taken as typed; only the account name is trimmed.
        String pass = passField.method_1882();
        if (user.isEmpty() || pass.isEmpty()) { fail("请输入管理员账号和密码"); return; }
        busy = true;
        status = "登录中…";
        statusColor = Theme.GOLD;

        JsonObject body = new JsonObject();
        body.addProperty("user", user);
        body.addProperty("pass", pass);
        Api.request("POST", "/api/admin/login", body, r -> {
            busy = false;
            if (!r.ok) { fail(r.message()); return; }
            // A missing token reads as empty text; the check after saving turns that into a
            // failure message instead of opening the admin screen.
            Session.adminToken = Json.str(r.json, "token", "");
            Session.adminName = user;
            GuildConfig.get().adminToken = Session.adminToken; // persist so it survives restart
            GuildConfig.get().adminName = user;
            GuildConfig.save();
            if (Session.adminToken.isEmpty()) { fail("登录失败：未拿到令牌"); return; }
            // The next screen gets this screen's parent, not this screen.
            field_22787.method_1507(new AnnouncementAdminScreen(parent));
        });
    }

    private void fail(String s) {
        status = s;
        statusColor = Theme.RED;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Enter / keypad Enter submits
        if (input.comp_4795() == GLFW.GLFW_KEY_ENTER || input.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) { login(); return true; }
        return super.method_25404(input);
    }

    @Override
    protected void renderBackgroundVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        Chrome.background(g, field_22789, field_22790);
        Chrome.panel(g, pX, pY, pX + pW, pY + pH);
    }

    @Override
    public void renderVirtual(class_332 g, int mouseX, int mouseY, float partial) {
        super.renderVirtual(g, mouseX, mouseY, partial);
        g.method_25300(field_22793, "管理员登录", field_22789 / 2, pY + 10, Theme.GOLD_LIGHT);
        g.method_51433(field_22793, "账号", pX + 20, pY + 14, Theme.DIM, false);
        g.method_51433(field_22793, "密码", pX + 20, pY + 58, Theme.DIM, false);
        if (!status.isEmpty()) g.method_25300(field_22793, Text.trim(field_22793, status, pW - 16), field_22789 / 2, pY + 122, statusColor);
        g.method_25300(field_22793, Text.trim(field_22793, "仅用于公告等后台操作", pW - 16), field_22789 / 2, pY + 136, Theme.DIM2);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}

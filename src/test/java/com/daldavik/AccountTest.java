/*
 * Runs the player account flow end to end against a backend, on one shared Game. The tests run in
 * @Order sequence and depend on it: each starts on the screen and with the account state the
 * previous one left. The checks read the backend's db directly, for users, player tokens and
 * country tags, and the client's Session and GuildConfig. Later tests sign in as Alex, the user
 * created before the run.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.class_332;

/** Issue 5, player side: register, profile, country admins, sign out/in, password reset, silent re-login (J1, J2, J13, J15). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountTest {
    /**
     * Shared by every test; state carries from one test to the next.
     */
    static Game g;

    @BeforeAll
    static void start() {
        g = Game.withBackend();
        // Alex exists before any test, so the user count is 2 once Steve registers.
        g.user("Alex", "alexpw", "10000");
        g.run("key key.daldavik.open");
        // The board is ready once it shows its task count.
        g.waitFor("共 2 个任务", 5000);
    }

    static String screenName() { return g.screen().getClass().getSimpleName(); }

    @Test
    @Order(1)
    void registerFromTheBoardSignsTheNewAccountIn() {
        g.clickText("登录");
        g.run("click 注册账号");
        g.fillField(0, "Steve");
        g.fillField(1, "pass1");
        g.fillField(2, "123456");
        g.run("click 注册并登录");
        g.waitFor("Steve（普通成员）", 5000);
        assertEquals("123456", g.backend.db.findUser("Steve").get("qq").getAsString());
        // The session token must map to the very same user object the backend stored, which proves
        // the registration also signed in.
        assertSame(g.backend.db.findUser("Steve"), g.backend.db.playerTokens.get(Session.token));
    }

    @Test
    @Order(2)
    void profileChangesQqNamePasswordAndTheme() {
        g.clickText("我的");
        g.clickText("编辑资料");
        g.fillField(0, "654321");
        g.run("click 保存 QQ");
        g.waitFor("QQ 已更新", 5000);
        g.fillField(1, "Stevie");
        g.run("click 改昵称");
        g.waitFor("昵称已改为 Stevie", 5000);
        g.fillField(2, "pass1");
        g.fillField(3, "pass2");
        g.run("click 改密码");
        g.waitFor("密码已修改", 5000);
        g.run("click 主题：深色");
        // The button shows the theme it will switch to, so it reads 浅色 once dark is set.
        assertTrue(g.screenText().contains("主题：浅色"));
        JsonObject u = g.backend.db.findUser("Stevie");
        // Looked up under the new name, since the rename has already been saved.
        assertEquals(List.of("654321", "pass2"), List.of(u.get("qq").getAsString(), u.get("pass").getAsString()));
        assertEquals("light", GuildConfig.get().theme);
        g.run("press escape");
        g.waitFor("联系 QQ：654321", 5000);
        assertTrue(g.screenText().contains("Stevie（普通成员）"));
    }

    @Test
    @Order(3)
    void aWrongOldPasswordIsRefusedWithoutLoggingOut() {
        g.clickText("编辑资料");
        g.fillField(2, "nope");
        g.fillField(3, "pass3");
        g.run("click 改密码");
        g.waitFor("旧密码错误", 5000);
        assertTrue(Session.isLoggedIn());
        assertEquals("pass2", g.backend.db.findUser("Stevie").get("pass").getAsString());
        g.run("press escape");
    }

    @Test
    @Order(4)
    void aKingAppointsCountryAdminsFromTheCountryTab() {
        // Makes Stevie king directly in backend data, so the country tab offers appointment.
        g.backend.db.tags.getAsJsonArray("countries").get(0).getAsJsonObject().addProperty("king", "Stevie");
        g.clickText("国家 2");
        g.clickText("刷新");
        g.waitFor("任命", 5000);
        g.clickText("任命");
        g.waitFor("Alex", 5000);
        g.clickText("Alex");
        g.run("click 保存");
        // The board's country summary reflects the single appointed admin.
        g.waitFor("国王 Stevie · 任务 1 · 在办 1 · 完成 0 · 管理员 1", 5000);   // back on the board
        assertTrue(g.screenText().contains("「大明」管理员已更新（1 人）"));
        assertEquals("[\"Alex\"]", g.backend.db.tags.getAsJsonArray("countries").get(0).getAsJsonObject().get("admins").toString());
    }

    @Test
    @Order(5)
    void signOutInSettings() {
        g.clickText("设置");
        g.run("click 退出登录");
        g.waitFor("未登录 · 仅可浏览公开任务", 5000);
        assertFalse(Session.isLoggedIn());
        // Signing out also clears the stored token.
        assertEquals("", GuildConfig.get().token);
    }

    @Test
    @Order(6)
    void forgotPasswordMailsACodeThatResetsIt() {
        g.clickText("登录");
        g.run("click 忘记密码");
        g.fillField(0, "Stevie");
        g.fillField(1, "654321");
        g.run("click 发送验证码到 QQ 邮箱");
        g.waitFor("验证码已发到 654321@qq.com，10 分钟内有效", 5000);
        // The code is read from the backend user record.
        g.fillField(2, g.backend.db.findUser("Stevie").get("resetCode").getAsString());   // printed as [mail] on the backend's console
        g.fillField(3, "fresh1");
        g.run("click 重置密码");
        g.waitFor("密码已重置，请返回登录", 5000);
        assertEquals("fresh1", g.backend.db.findUser("Stevie").get("pass").getAsString());
        g.run("click 返回");
    }

    @Test
    @Order(7)
    void aTakenNameIsRefused() {
        // 返回 from the reset flow must leave the login screen open.
        assertEquals("LoginScreen", screenName());
        g.run("click 注册账号");
        // Lower-case "alex" collides with Alex, so the name check ignores case and no user is
        // added.
        g.fillField(0, "alex");
        g.fillField(1, "pass1");
        g.fillField(2, "777777");
        g.run("click 注册并登录");
        g.waitFor("该昵称已被注册", 5000);
        assertEquals(2, g.backend.db.users.size());
    }

    @Test
    @Order(8)
    void signInFromTheBoardAsTheAppointedAdmin() throws Exception {
        // A per-account friends file, written before sign-in to check that the signed-in account's
        // list is loaded.
        Game.write(g.dir.resolve("config/daldavik-friends-alex.json"), "[{\"name\":\"Bella\",\"since\":1}]");
        g.closeScreen();
        g.run("key key.daldavik.open");
        g.clickText("登录");
        g.fillField(0, "Alex");
        g.fillField(1, "wrong");
        g.run("click 登录");
        g.waitFor("账号或密码错误", 5000);
        class_332 d = new class_332();   // the message stands clear of the fields and buttons
        g.screen().method_25394(d, 0, 0, 0f);
        class_332.Drawn m = d.texts.stream().filter(t -> t.text().equals("账号或密码错误")).findFirst().orElseThrow();
        // Fails if the error text's rectangle intersects any widget rectangle recorded while
        // drawing.
        assertTrue(d.widgets.stream().noneMatch(w -> m.y() < w.y() + w.h() && w.y() < m.y() + m.h() && m.x() < w.x() + w.w() && w.x() < m.x() + m.w()));
        g.fillField(1, "alexpw");
        g.run("press enter");
        g.waitFor("Alex（普通成员）", 5000);
        assertEquals(List.of("Bella"), Friends.all().stream().map(f -> f.name).toList());   // the signed-in account's friends
        g.clickText("国家 2");
        g.waitFor("任命", 5000);   // Alex may now manage 大明
        String config = Files.readString(g.dir.resolve("config/daldavik.json"));
        assertTrue(config.contains("\"savedUser\": \"Alex\""), config);
        assertEquals("alexpw", GuildConfig.deobf(GuildConfig.get().savedPass));
    }

    @Test
    @Order(9)
    void theRememberedPasswordSignsInSilentlyAtTheNextStart() {
        g.clickText("设置");
        g.run("click 退出登录");
        assertFalse(Session.isLoggedIn());
        g.closeScreen();   // signed out, 登录 fills in the remembered account and tries it once
        g.run("key key.daldavik.open");
        g.clickText("登录");
        g.waitFor(Session::isLoggedIn, 5000);
        g.waitFor(() -> g.screen() instanceof com.daldavik.ui.BoardScreen, 5000);
        g.clickText("设置");
        g.run("click 退出登录");
        assertFalse(Session.isLoggedIn());
        g.closeScreen();
        // After a restart the remembered password signs Alex in with no screen opened.
        Game next = g.restart();
        next.waitFor(Session::isLoggedIn, 5000);
        assertEquals("Alex", Session.name);
        assertSame(g.backend.db.findUser("Alex"), g.backend.db.playerTokens.get(Session.token));
        assertNull(next.screen());
    }
}

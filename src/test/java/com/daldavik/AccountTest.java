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

/** Issue 5, player side: register, profile, country admins, sign out/in, password reset, silent re-login (J1, J2, J13, J15). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountTest {
    static Game g;

    @BeforeAll
    static void start() {
        g = Game.withBackend();
        user(g, "Alex", "alexpw", "member");
        g.run("key key.daldavik.open");
        g.waitFor("共 2 个任务", 5000);
    }

    /** Adds an account on the server, as one made on the website would be. */
    static JsonObject user(Game g, String name, String pass, String role) {
        JsonObject u = new JsonObject();
        u.addProperty("name", name);
        u.addProperty("pass", pass);
        u.addProperty("qq", "10000");
        u.addProperty("role", role);
        return g.backend.db.addUser(u);
    }

    /** Clicks the drawn text that reads exactly this (the host's click takes the first text containing it). */
    static void at(Game g, String text) {
        String line = g.screenText().lines().filter(l -> l.startsWith("[text] ") && l.substring(l.indexOf(' ', 7) + 1).equals(text))
                .findFirst().orElseThrow(() -> new AssertionError("no text " + text + " on " + g.screen()));
        String[] xy = line.substring(7, line.indexOf(' ', 7)).split(",");
        g.run("clickat " + (Integer.parseInt(xy[0]) + 3) + " " + (Integer.parseInt(xy[1]) + 3));
    }

    /** Clicks the i-th text field on screen, erases it and types the text. */
    static void fill(Game g, int i, String text) {
        String f = g.screenText().lines().filter(l -> l.startsWith("[field]")).toList().get(i);
        String[] xy = f.substring(8, f.indexOf(' ', 8)).split(",");
        g.run("clickat " + (Integer.parseInt(xy[0]) + 4) + " " + (Integer.parseInt(xy[1]) + 4));
        g.run("press 269");
        for (int n = f.indexOf('"') + 1; n < f.lastIndexOf('"'); n++) g.run("press backspace");
        g.run("type " + text);
    }

    static String screenName() { return g.screen().getClass().getSimpleName(); }

    @Test
    @Order(1)
    void registerFromTheBoardSignsTheNewAccountIn() {
        at(g, "登录");
        g.run("click 注册账号");
        fill(g, 0, "Steve");
        fill(g, 1, "pass1");
        fill(g, 2, "123456");
        g.run("click 注册并登录");
        g.waitFor("Steve（普通成员）", 5000);
        assertEquals("123456", g.backend.db.findUser("Steve").get("qq").getAsString());
        assertSame(g.backend.db.findUser("Steve"), g.backend.db.playerTokens.get(Session.token));
    }

    @Test
    @Order(2)
    void profileChangesQqNamePasswordAndTheme() {
        at(g, "我的");
        at(g, "编辑资料");
        fill(g, 0, "654321");
        g.run("click 保存 QQ");
        g.waitFor("QQ 已更新", 5000);
        fill(g, 1, "Stevie");
        g.run("click 改昵称");
        g.waitFor("昵称已改为 Stevie", 5000);
        fill(g, 2, "pass1");
        fill(g, 3, "pass2");
        g.run("click 改密码");
        g.waitFor("密码已修改", 5000);
        g.run("click 主题：深色");
        assertTrue(g.screenText().contains("主题：浅色"));
        JsonObject u = g.backend.db.findUser("Stevie");
        assertEquals(List.of("654321", "pass2"), List.of(u.get("qq").getAsString(), u.get("pass").getAsString()));
        assertEquals("light", GuildConfig.get().theme);
        g.run("press escape");
        g.waitFor("联系 QQ：654321", 5000);
        assertTrue(g.screenText().contains("Stevie（普通成员）"));
    }

    @Test
    @Order(3)
    void aWrongOldPasswordIsRefusedWithoutLoggingOut() {
        at(g, "编辑资料");
        fill(g, 2, "nope");
        fill(g, 3, "pass3");
        g.run("click 改密码");
        g.waitFor("旧密码错误", 5000);
        assertTrue(Session.isLoggedIn());
        assertEquals("pass2", g.backend.db.findUser("Stevie").get("pass").getAsString());
        g.run("press escape");
    }

    @Test
    @Order(4)
    void aKingAppointsCountryAdminsFromTheCountryTab() {
        g.backend.db.tags.getAsJsonArray("countries").get(0).getAsJsonObject().addProperty("king", "Stevie");
        at(g, "国家 2");
        at(g, "刷新");
        g.waitFor("任命", 5000);
        at(g, "任命");
        g.waitFor("Alex", 5000);
        at(g, "Alex");
        g.run("click 保存");
        g.waitFor("国王 Stevie · 任务 1 · 在办 1 · 完成 0 · 管理员 1", 5000);   // back on the board
        assertEquals("[\"Alex\"]", g.backend.db.tags.getAsJsonArray("countries").get(0).getAsJsonObject().get("admins").toString());
    }

    @Test
    @Order(5)
    void signOutInSettings() {
        at(g, "设置");
        g.run("click 退出登录");
        g.waitFor("未登录 · 仅可浏览公开任务", 5000);
        assertFalse(Session.isLoggedIn());
        assertEquals("", GuildConfig.get().token);
    }

    @Test
    @Order(6)
    void forgotPasswordMailsACodeThatResetsIt() {
        at(g, "登录");
        g.run("click 忘记密码");
        fill(g, 0, "Stevie");
        fill(g, 1, "654321");
        g.run("click 发送验证码到 QQ 邮箱");
        g.waitFor("验证码已发到 654321@qq.com，10 分钟内有效", 5000);
        fill(g, 2, g.backend.db.findUser("Stevie").get("resetCode").getAsString());   // printed as [mail] on the backend's console
        fill(g, 3, "fresh1");
        g.run("click 重置密码");
        g.waitFor("密码已重置，请返回登录", 5000);
        assertEquals("fresh1", g.backend.db.findUser("Stevie").get("pass").getAsString());
        g.run("click 返回");
    }

    @Test
    @Order(7)
    void aTakenNameIsRefused() {
        assertEquals("LoginScreen", screenName());
        g.run("click 注册账号");
        fill(g, 0, "alex");
        fill(g, 1, "pass1");
        fill(g, 2, "777777");
        g.run("click 注册并登录");
        g.waitFor("该昵称已被注册", 5000);
        assertEquals(2, g.backend.db.users.size());
    }

    @Test
    @Order(8)
    void signInFromTheBoardAsTheAppointedAdmin() throws Exception {
        g.closeScreen();
        g.run("key key.daldavik.open");
        at(g, "登录");
        fill(g, 0, "Alex");
        fill(g, 1, "wrong");
        g.run("click 登录");
        g.waitFor("账号或密码错误", 5000);
        fill(g, 1, "alexpw");
        g.run("press enter");
        g.waitFor("Alex（普通成员）", 5000);
        at(g, "国家 2");
        g.waitFor("任命", 5000);   // Alex may now manage 大明
        String config = Files.readString(g.dir.resolve("config/daldavik.json"));
        assertTrue(config.contains("\"savedUser\": \"Alex\""), config);
        assertEquals("alexpw", GuildConfig.deobf(GuildConfig.get().savedPass));
    }

    @Test
    @Order(9)
    void theRememberedPasswordSignsInSilentlyAtTheNextStart() {
        at(g, "设置");
        g.run("click 退出登录");
        assertFalse(Session.isLoggedIn());
        g.closeScreen();   // signed out, 登录 fills in the remembered account and tries it once
        g.run("key key.daldavik.open");
        at(g, "登录");
        g.waitFor(Session::isLoggedIn, 5000);
        g.waitFor(() -> g.screen() instanceof com.daldavik.ui.BoardScreen, 5000);
        at(g, "设置");
        g.run("click 退出登录");
        assertFalse(Session.isLoggedIn());
        g.closeScreen();
        Game next = g.restart();
        next.waitFor(Session::isLoggedIn, 5000);
        assertEquals("Alex", Session.name);
        assertSame(g.backend.db.findUser("Alex"), g.backend.db.playerTokens.get(Session.token));
        assertNull(next.screen());
    }
}

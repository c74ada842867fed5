/*
 * Exercises the mod's friend feature on one shared game, signed in as the player, with four member
 * accounts on the backend. Friend traffic is a set of [GBF] lines: REQ, ACK, DEL and NO, each
 * followed by the sender's name. These lines go out as a /msg whisper when the peer is on the
 * player list. They go into the backend's stored messages when the peer is not. Test order is not
 * fixed and the mod's state is static, so each test ends with no friend or pending row left, and
 * with the player signed in again.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 7, J19: friends between two players of the mod — over /msg when the peer is online, else offline PMs. */
class FriendsTest {
    /**
     * Shared by every test, since the mod keeps its state in statics for the whole JVM.
     */
    static Game g;

    @BeforeAll
    static void start() {
        // The token and name in the config make the mod start already signed in as the player;
        // baseUrl is set before this hook runs.
        g = Game.start(true, (dir, config) -> { config.addProperty("token", "t-Steve"); config.addProperty("playerName", Game.PLAYER); });
        // Registers token "t-<name>" for the player and three offline peers, all with password
        // secret1.
        for (String name : List.of(Game.PLAYER, "Dave", "Erin", "Frank")) g.backend.db.playerTokens.put("t-" + name, g.user(name, "secret1", ""));
    }

    @BeforeEach
    void noScreen() { g.closeScreen(); }

    /** Opens the friends screen afresh, types the name into its field and clicks 添加; returns what was printed. */
    static List<String> add(String name) {
        // Closing first means the friends key always opens a new screen, so the field and 添加 are
        // found where the test expects.
        g.closeScreen();
        g.run("key key.daldavik.friends");
        g.run("click 对方游戏昵称");
        g.run("type " + name);
        // Only this click's output is returned; for an offline peer it holds no [server] line.
        return g.run("click 添加");
    }

    /** Whether the backend holds an offline message from Steve to that player with that text. */
    static boolean stored(String to, String text) {
        // Both the recipient and the exact text must match; any stored message counts, so each
        // test must send distinct texts.
        return g.backend.db.pms.stream().anyMatch(m -> m.get("to").getAsString().equals(to) && m.get("text").getAsString().equals(text));
    }

    @Test
    void withAnOnlinePeerRequestAcceptNoteCancelAndDeleteGoOverMsg() {
        // Alex, Bob and Carol are online, so every friend line below should go out as /msg.
        g.run("players Alex Bob Carol");
        assertTrue(add("Alex").contains("[server] /msg Alex [GBF]REQ:Steve"));
        assertTrue(g.screenText().contains("待对方同意（剩 7 天）"));
        // An incoming whisper stands in for the peer's client accepting.
        g.run("chat Alex 悄悄地对你说: [GBF]ACK:Alex");   // his client's answer
        assertTrue(g.screenText().contains("Alex 已同意你的好友申请"));
        g.run("click 备注");
        g.run("click 给这个好友起个备注");
        g.run("type 老A");
        g.run("click 保存");
        assertTrue(g.screenText().contains("老A（Alex）"));
        g.run("click 删除");
        assertTrue(g.run("click 确认?").contains("[server] /msg Alex [GBF]DEL:Steve"));
        g.run("chat Bob 悄悄地对你说: [GBF]REQ:Bob");
        assertTrue(g.screenText().contains("对方申请中"));
        assertTrue(g.run("click 同意").contains("[server] /msg Bob [GBF]ACK:Steve"));
        add("Carol");
        assertTrue(g.run("click 取消").contains("[server] /msg Carol [GBF]NO:Steve"));
        g.run("chat Bob 悄悄地对你说: [GBF]DEL:Bob");
        String s = g.screenText();
        // After Bob's DEL the list must be empty: Alex was deleted and Carol's request cancelled
        // earlier.
        assertTrue(s.contains("Bob 已将你从好友里移除") && s.contains("还没有好友"), s);
        assertFalse(s.contains("对方申请中") || s.contains("待对方同意"), s);
    }

    /** Signs out in the board's 设置 and in again through its 登录 as that player (password secret1). */
    static void signInAs(String name) {
        g.closeScreen();
        g.run("key key.daldavik.open");
        g.clickText("设置");
        g.run("click 退出登录");
        g.clickText("登录");
        g.fillField(0, name);
        g.fillField(1, "secret1");
        g.run("click 登录");
        // The sign-in answer arrives on a later tick, so this polls up to 5 s for the member
        // label.
        g.waitFor(name + "（普通成员）", 5000);
        g.closeScreen();
    }

    @Test
    void aCharacterWithoutItsOwnFileTakesTheSharedOldListOnce() throws Exception {
        g.user("Hana", "secret1", "");
        GuildConfig.get().rememberPass = false;   // so 登录 tries no remembered account
        // The old friends file shared by all characters.
        Path legacy = g.dir.resolve("config/daldavik-friends.json");
        Game.write(legacy, "[{\"name\":\"Gus\",\"since\":1}]");
        signInAs("Hana");   // Hana has no file of her own yet
        g.run("key key.daldavik.friends");
        String s = g.screenText();
        assertTrue(s.contains("好友（1）") && s.contains("Gus"), s);
        // Removing the old file and signing back in as the player keeps the other tests' state
        // unchanged.
        Files.delete(legacy);
        signInAs(Game.PLAYER);
    }

    @Test
    void aClickOnTheInputRowReachesNoRowHiddenBelowTheList() {
        // Eleven requests are more rows than the list shows, so the last ones lie clipped under
        // the input row.
        List<String> peers = List.of("P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9", "P10", "P11");
        g.run("players " + String.join(" ", peers));
        for (String p : peers) g.run("chat " + p + " 悄悄地对你说: [GBF]REQ:" + p);
        g.run("key key.daldavik.friends");
        List<String> out = g.run("click 刷新");   // over the rows that the list clips away
        // No /msg means the click reached 刷新 and not an accept or cancel button hidden below it.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[server]")), out.toString());
        assertTrue(g.screenText().contains("已刷新好友列表（待处理 11 条）"));
        for (String p : peers) g.run("chat " + p + " 悄悄地对你说: [GBF]NO:" + p);   // they take their requests back
    }

    @Test
    void withAnOfflinePeerTheyGoThroughTheServersOfflineMessages() throws Exception {
        // An empty player list makes every peer offline.
        g.run("players");
        assertFalse(add("Dave").stream().anyMatch(l -> l.startsWith("[server]")));
        // The request is sent over HTTP off the click, so this polls the backend's store for up to
        // 5 s.
        g.waitFor(() -> stored("Dave", "[GBF]REQ:Steve"), 5000);
        MessagesTest.call(g, "POST", "/api/pm/send", "Dave", "{\"to\":\"Steve\",\"text\":\"[GBF]ACK:Dave\"}");
        // The answer reaches the screen only through the backend and later ticks, hence the longer
        // wait.
        g.waitFor("Dave 已同意你的好友申请", 10000);
        g.run("click 删除");
        g.run("click 确认?");
        g.waitFor(() -> stored("Dave", "[GBF]DEL:Steve"), 5000);
        MessagesTest.call(g, "POST", "/api/pm/send", "Erin", "{\"to\":\"Steve\",\"text\":\"[GBF]REQ:Erin\"}");
        g.waitFor("对方申请中", 10000);
        g.run("click 同意");
        g.waitFor(() -> stored("Erin", "[GBF]ACK:Steve"), 5000);
        add("Frank");
        g.run("click 取消");
        g.waitFor(() -> stored("Frank", "[GBF]NO:Steve"), 5000);
        MessagesTest.call(g, "POST", "/api/pm/send", "Erin", "{\"to\":\"Steve\",\"text\":\"[GBF]DEL:Erin\"}");
        assertTrue(g.waitFor("还没有好友", 10000).contains("Erin 已将你从好友里移除"));
    }
}

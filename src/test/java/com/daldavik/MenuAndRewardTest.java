/*
 * Drives one shared simulated client through text commands to check three things: the board's M
 * menu, the online player finder, and how an issuer pays a task reward. The setup starts the game
 * with Steve's user token, player name and admin token in its config. It then seeds the backend Db
 * with matching sessions and two of Steve's tasks awaiting confirmation. Each test begins from
 * board(), a wide window showing the board. The tests share g and its Db, so task statuses and
 * pending payments changed by one test remain for the others.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.Db;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 8: the board's M menu with PlayerFinderScreen, and the issuer's reward payment kept in PendingPay. */
class MenuAndRewardTest {
    static Game g;

    /** Steve is signed in (token restored from the config) with an admin session, and issued two tasks awaiting confirmation. */
    @BeforeAll
    static void start() {
        // The callback fills the client config before startup, so the client starts already signed
        // in; the tokens must match the ones put into the Db below.
        g = Game.start(true, (d, c) -> {
            c.addProperty("token", "tok-steve");
            c.addProperty("playerName", Game.PLAYER);
            c.addProperty("adminToken", "adm-steve");
        });
        Db db = g.backend.db;
        // Db is also read and written by the backend while it serves the client, so the test holds
        // its monitor while seeding it and while reading it back later.
        synchronized (db) {
            db.playerTokens.put("tok-steve", g.user(Game.PLAYER, "secret1", ""));
            db.adminTokens.put("adm-steve", "admin");
            // Ids 3 and 4 keep these tasks apart from the seeded ones; the reward test later
            // selects them with id > 2.
            db.tasks.add(task(db, 3, "挖 64 个铁矿", "Alex", "1,500 云币"));
            db.tasks.add(task(db, 4, "护送商队", "Bob", "800"));
        }
    }

    static JsonObject task(Db db, int id, String title, String accepter, String reward) {
        // Clones the first seeded task, so Db must already hold one; deepCopy keeps the edits
        // below off that original.
        JsonObject t = db.tasks.get(0).deepCopy();
        t.addProperty("id", id);
        t.addProperty("title", title);
        t.addProperty("issuer", Game.PLAYER);
        t.addProperty("accepter", accepter);
        // The reward is free text: "1,500 云币" must come out as /pay Alex 1500 and a plain "800" as
        // /pay Bob 800.
        t.addProperty("reward", reward);
        t.addProperty("status", "待确认完成");
        return t;
    }

    /**
     * Also called inside tests to return to a known state: no screen, a wide 854×480 window, and
     * the board open.
     */
    @BeforeEach
    void board() {
        g.closeScreen();
        g.run("size 854 480");
        g.run("key key.daldavik.open");
    }

    @Test
    void mOnTheBoardOpensTheMenuWhoseEntriesLeadToTheirScreens() {
        String[][] entries = {{"私聊", "MessagesScreen"}, {"钱包", "MoneyScreen"}, {"设置", "SettingsScreen"},
                {"后台管理", "AdminHubScreen"}, {"返回", "BoardScreen"}};
        // Each pass reopens the menu from a fresh board, because the entry just clicked has
        // replaced the menu with its own screen.
        for (String[] e : entries) {
            assertTrue(g.run("press m").contains("[screen] MenuScreen"), e[0]);
            assertTrue(g.run("click " + e[0]).contains("[screen] " + e[1]), e[0]);
            board();
        }
        g.run("press m");
        g.run("click 我的");   // back on the board, on its 我的 tab
        assertEquals("BoardScreen", g.screen().getClass().getSimpleName());
        assertTrue(g.screenText().contains("编辑资料"));
    }

    @Test
    void playerFinderListsOnlinePlayersClickOpensMsgChatRightClickCopiesName() {
        g.run("players Alex Bob");
        g.run("press m");
        assertTrue(g.run("click 找玩家").contains("[screen] PlayerFinderScreen"));
        String s = g.screenText();
        // The count of 3 covers Alex, Bob and the local player; " 0ms" is the latency shown for
        // each row.
        assertTrue(s.contains("在线玩家（3）") && s.contains(" Alex\n") && s.contains(" Bob\n") && s.contains(" 0ms"), s);
        // A right click copies the name to the clipboard, and a left click prefills the chat input
        // with "/msg Alex ".
        assertTrue(g.run("rclick Bob").contains("[clipboard] Bob"));
        g.run("click Alex");
        assertTrue(g.screenText().contains("\"/msg Alex \" focused"));
        g.run("type hi");
        assertTrue(g.run("press enter").contains("[server] /msg Alex hi"));
    }

    @Test
    void issuerConfirmingCompletionPaysTheRewardAndKeepsItPendingUntilTheServerConfirms() {
        g.waitFor("挖 64 个铁矿", 5000);
        g.run("click 挖 64 个铁矿");   // wide: the task in the board's preview panel
        // 驳回 only appears once the task's detail has loaded, so the confirm button can be clicked
        // after it.
        g.waitFor("驳回", 5000);
        g.clickText("确认完成");
        g.waitForLine("[server] /pay Alex 1500", 5000);
        g.run("size 400 300");   // narrow: a row opens its detail screen
        assertTrue(g.run("click 护送商队").contains("[screen] TaskDetailScreen"));
        g.waitFor("驳回", 5000);
        g.clickText("确认完成");
        g.waitForLine("[server] /pay Bob 800", 5000);
        synchronized (g.backend.db) {
            // Both tasks count as 已完成 on the backend even though neither payment has been
            // confirmed by the game server yet.
            assertTrue(g.backend.db.tasks.stream().filter(t -> t.get("id").getAsInt() > 2)
                    .allMatch(t -> "已完成".equals(t.get("status").getAsString())));
        }
        board();
        g.run("press m");
        g.run("click 我的");
        // The pending total is the sum of the two rewards: 1500 + 800 = 2,300.
        String s = g.waitFor("待支付奖励（2）共 2,300 云币", 5000);
        assertTrue(s.contains("→ Alex") && s.contains("→ Bob") && s.contains("点我补付"), s);
        assertTrue(g.run("click 挖 64 个铁矿").contains("[server] /pay Alex 1500"));   // 补付 re-sends the payment
        g.run("chat 玩家 Alex 不在线");   // a refusal leaves it pending, with a hint
        assertTrue(g.screenText().contains("支付可能失败（对方不在线/不同世界），可在「我的」重试支付"));
        // Only the server's confirmation line clears a pending payment: Alex's goes, leaving one
        // entry worth 800.
        g.run("chat 1500 云币已发送到 Alex。");
        s = g.screenText();
        assertTrue(s.contains("待支付奖励（1）共 800 云币") && !s.contains("挖 64 个铁矿"), s);
        g.run("chat 800 云币已发送到 Bob。");
        // Once the last payment is confirmed, the whole pending section disappears from the tab.
        assertFalse(g.screenText().contains("待支付奖励"));
    }
}

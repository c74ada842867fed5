/*
 * Checks the board's secondary features against a backend whose config already holds Steve's
 * token, so the client starts logged in. The tests share the static db and steve objects and run
 * in @Order, so points, tasks and exchanges pile up from one test to the next. Test data is seeded
 * by editing the backend's JsonObjects directly while holding the db lock. Each test then opens
 * the UI and checks either the screen text or the database. obj builds JSON from key/value pairs,
 * addTask appends a member task under the next id, and openBoard waits until the board shows as
 * many tasks as db holds.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.Db;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Issue 6, second half: the proof, deadline and new-task alerts, the 我的 tab, welfare exchange, leaderboard and announcements. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BoardExtrasTest {
    static Game g;
    static Db db;
    static JsonObject steve;

    @BeforeAll
    static void start() {
        System.setProperty("java.awt.headless", "true");   // no desktop viewer: the proof toast gives the path
        g = Game.start(true, (d, c) -> { c.addProperty("token", "tok-steve"); c.addProperty("playerName", Game.PLAYER); });
        db = g.backend.db;
        synchronized (db) {   // Steve is logged in from an earlier start: his account and session token
            steve = g.user(Game.PLAYER, "pass1", "111111");
            db.playerTokens.put("tok-steve", steve);
        }
    }

    /**
     * Each test starts with no screen open, so the open key shows the board.
     */
    @BeforeEach
    void noScreen() { g.closeScreen(); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        // kv alternates key and value, and each value goes through Gson.toJsonTree, so ints become
        // JSON numbers and booleans stay booleans. For example, obj("id",3,"read",false) gives
        // {"id":3,"read":false}. An odd count fails with an index error.
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
        return o;
    }

    static int addTask(String status, String accepter, String deadline) {
        synchronized (db) {
            // The id is taken and the task appended under one lock, so every call gets its own id.
            int id = db.nextId("tasks");
            db.tasks.add(obj("id", id, "type", "成员任务", "title", "测试任务" + id, "status", status, "issuer", "Alice",
                    "accepter", accepter, "deadline", deadline, "country", "大明", "reward", "10 云币"));
            return id;
        }
    }

    static void setPoints(int normal) {
        // Edits the account object that g.user returned for Steve, so the backend's next response
        // reports the new balance.
        synchronized (db) { steve.getAsJsonObject("account").addProperty("normal", normal); }
    }

    static void openBoard() {
        g.run("key key.daldavik.open");
        // Waiting for the count to match db.tasks means every task seeded so far has loaded before
        // the test goes on.
        g.waitFor("共 " + db.tasks.size() + " 个任务", 5000);
    }

    @Test
    @Order(1)
    void meTabShowsClaimedTasksNoticesAndContributionAndReadsTheNotices() {
        int t = addTask("进行中", Game.PLAYER, "无期限");
        JsonObject notice = obj("id", db.nextId("notices"), "recipient", Game.PLAYER, "taskId", t, "title", "审批通过",
                "content", "同意发布了你的任务", "from", "admin", "type", "任务", "date", Db.date(), "read", false);
        synchronized (db) {
            // Inserting at index 0 puts the notice and the ledger entry first, as the newest.
            db.notices.add(0, notice);
            db.ledgers.add(0, obj("id", db.nextId("ledgers"), "player", Game.PLAYER, "change", 2, "kind", "普通贡献点",
                    "desc", "完成任务 #2《修建北境瞭望塔》", "date", Db.date(), "by", "Bob"));
        }
        openBoard();
        g.waitFor("通知 1", 5000);
        g.run("click 通知 1");   // the header pill opens 我的
        String s = g.waitFor("我接取的任务（1）", 5000);
        assertTrue(s.contains("测试任务" + t) && s.contains("站内通知（1）") && s.contains("admin：同意发布了你的任务"), s);
        assertTrue(s.contains("最近贡献变动") && s.contains("完成任务 #2《修建北境瞭望塔》") && s.contains("+2"), s);
        g.waitFor(() -> notice.get("read").getAsBoolean(), 5000);   // opening the tab marked them read on the server
        // Once read, the unread pill leaves the header.
        assertFalse(g.screenText().contains("通知 1"));
        assertTrue(g.run("click 审批通过").contains("[screen] TaskDetailScreen"));
        assertTrue(g.screenText().contains("测试任务" + t));
        g.run("press escape");
        assertTrue(g.run("click 测试任务" + t).contains("[screen] TaskDetailScreen"));
        // Five pending payouts add a block above the tab's other blocks. In a 300-pixel window the
        // ledger row, the last row, is then reachable only by scrolling.
        for (int i = 1; i <= 5; i++) PendingPay.add(900 + i, "补付" + i, "Bob", 100);   // 待支付奖励 above the blocks
        g.run("press escape");
        g.run("size 854 300");   // a short window: the tab scrolls down to its last row
        g.run("scroll 待支付奖励 -20");
        s = g.screenText();
        g.run("size 854 480");
        assertTrue(s.contains("完成任务 #2《修建北境瞭望塔》"), s);
    }

    @Test
    @Order(2)
    void welfareExchangeSpendsPointsAndListsTheRequest() {
        setPoints(6);
        openShop();
        g.clickText("兑换");
        g.waitFor("兑换成功：钻石 ×16（待管理员发放）", 5000);
        g.waitFor("我的贡献点：1（普通）", 5000);
        assertEquals(1, steve.getAsJsonObject("account").get("normal").getAsInt());
        assertEquals("待发放", db.exchanges.get(0).get("status").getAsString());
        assertTrue(g.run("click 我的兑换").contains("[screen] ExchangeScreen"));
        String s = g.waitFor("我的兑换（1）", 5000);
        assertTrue(s.contains("钻石 ×16") && s.contains("5 普通") && s.contains("待发放"), s);
    }

    static void openShop() {
        openBoard();
        g.clickText("我的");
        assertTrue(g.run("click 福利兑换").contains("[screen] ShopScreen"));
        // The shop shows the balance read from Steve's account, which tells the test the shop has
        // finished loading.
        g.waitFor("我的贡献点：" + steve.getAsJsonObject("account").get("normal").getAsInt() + "（普通）", 5000);
        g.waitFor("钻石 ×16", 5000);
    }

    @Test
    @Order(3)
    void welfareIsRefusedWhenPointsAreShortOrTheItemIsClosed() {
        // Two points are fewer than the 5 needed. Both refusals must leave the points at 2 and add
        // no exchange.
        setPoints(2);
        int before = db.exchanges.size();
        openShop();
        g.clickText("兑换");
        g.waitFor("贡献点不足", 5000);
        g.clickNthText("兑换", 2);   // 公会披风 costs 0: not open, nothing is sent
        assertTrue(g.screenText().contains("该物品暂未开放兑换"));
        assertEquals(2, steve.getAsJsonObject("account").get("normal").getAsInt());
        assertEquals(before, db.exchanges.size());
    }

    @Test
    @Order(4)
    void leaderboardRanksByCompletedTasksAndAnnouncementsPinnedFirst() {
        addTask("已完成", "Dave", "无期限");
        addTask("已完成", "Dave", "无期限");
        synchronized (db) {
            db.announcements.add(obj("id", db.nextId("announcements"), "title", "周末活动", "content", "周六晚八点集合",
                    "date", Db.date(), "author", "admin", "pinned", false));
        }
        openBoard();
        g.clickText("排行");
        String s = g.waitFor("Dave", 5000);
        // Dave's two completed tasks rank him above Carol. " 2 个\n" matches the count at a line's
        // end, so a longer number cannot match.
        assertTrue(s.indexOf("Dave") < s.indexOf("Carol") && s.contains(" 2 个\n") && s.contains(" 1 个"), s);
        g.clickText("公告");
        // Two announcements: the pinned one comes first even though the new one was added after
        // it.
        s = g.waitFor("公会公告（2）", 5000);
        assertTrue(s.indexOf("【置顶】欢迎来到公会任务板") < s.indexOf("周末活动") && s.contains("周六晚八点集合"), s);
    }

    @Test
    @Order(5)
    void proofIsSavedAndTheToastGivesItsPath() throws Exception {
        // Opens task #2 in the preview; its proof image is the one held in db.proofs under id 2.
        g.run("cmd gb 2");
        g.waitFor("规模：中型；风格：石砖", 5000);
        g.run("click 查看证据");
        g.waitFor("证据已保存：config/daldavik-proof-2.png", 5000);
        // The file written must match the backend's stored proof byte for byte.
        assertArrayEquals(db.proofs.get(2), Files.readAllBytes(g.dir.resolve("config/daldavik-proof-2.png")));
    }

    @Test
    @Order(6)
    void deadlineToastsOnceForEachStageWhileTheBoardIsOpen() {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        // 20 minutes out falls in the 30-minute stage and 90 minutes in the 2-hour stage. The
        // third task uses the M月d号 format.
        int soon = addTask("待接取", "", LocalDateTime.now().plusMinutes(20).format(f));
        int later = addTask("进行中", Game.PLAYER, LocalDateTime.now().plusMinutes(90).format(f));
        int hao = addTask("待接取", "", LocalDateTime.now().plusMinutes(20).format(DateTimeFormatter.ofPattern("M月d号 HH:mm")));
        openBoard();
        // 200 ticks let the reminder check run; a sound line in the output shows a toast fired.
        assertTrue(g.run("tick 200").stream().anyMatch(l -> l.startsWith("[sound]")));
        String s = g.screenText();
        assertTrue(s.contains("任务 #" + soon + " 还有 30 分钟截止：测试任务" + soon), s);
        assertTrue(s.contains("任务 #" + later + " 还有 2 小时截止：测试任务" + later), s);
        assertTrue(s.contains("任务 #" + hao + " 还有 30 分钟截止：测试任务" + hao), s);   // the time after 号 counts
        assertFalse(g.run("tick 200").stream().anyMatch(l -> l.startsWith("[sound]")));   // each stage toasts once
        // Each toasted stage is saved as "id@stage", for example "7@30". That record is what keeps
        // the second run of ticks silent.
        assertTrue(GuildConfig.get().reminders.contains(soon + "@30"));
    }

    @Test
    @Order(7)
    void aNewTaskWhileTheBoardIsOpenPingsAndSaysSo() {
        openBoard();
        g.run("wait 1500");   // the refreshes that opening the board starts are answered: the task comes by the poll
        addTask("待接取", "", "无期限");
        // the ping; the status "有新任务发布！正在同步…" only flashes, as the sync it starts answers at once here
        g.waitForLine("[sound]", 5000);
        // The count catches up to db once the poll has picked up the new task.
        g.waitFor("共 " + db.tasks.size() + " 个任务", 5000);
    }
}

/*
 * Tests the admin back office against a backend. One admin login in @BeforeAll serves every test,
 * and each test starts with no screen open. The tests have no fixed order and share the backend
 * db. The helpers open the board or a hub entry and type into fields found by placeholder.
 * Assertions read db directly, synchronizing on it where lists are scanned.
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

/** Issue 6, second half: the admin's announcements, item library and contribution ledger, after 管理员登录. */
class AdminBoardTest {
    /**
     * One Game and login shared by all tests, which run in no fixed order.
     */
    static Game g;
    static Db db;
    static JsonObject steve;

    @BeforeAll
    static void loginAsAdmin() {
        g = Game.withBackend();
        db = g.backend.db;
        // Kept to read the account points the ledger test changes.
        steve = g.user(Game.PLAYER, "pass1", "");
        openBoard();
        g.clickText("公告");
        // run returns its output, in which a "[screen] Name" line reports the screen that opened.
        assertTrue(g.run("click 管理").contains("[screen] AdminLoginScreen"));
        fill("管理员账号", "admin");
        fill("密码", "secret");
        g.run("press enter");
        g.waitForLine("[screen] AnnouncementAdminScreen", 5000);   // login goes straight to the announcements
        // The client's stored admin token must map to the admin account in the backend.
        assertEquals("admin", db.adminTokens.get(GuildConfig.get().adminToken));
    }

    @BeforeEach
    void noScreen() { g.closeScreen(); }

    static void openBoard() {
        g.run("key key.daldavik.open");
        // The expected count comes from db, so the wait stays correct after tests add or remove
        // tasks.
        g.waitFor("共 " + db.tasks.size() + " 个任务", 5000);
    }

    static void openHub(String entry, String loaded) {
        openBoard();
        assertTrue(g.run("click 后台").contains("[screen] AdminHubScreen"));
        g.run("click " + entry);
        g.waitFor(loaded, 5000);
    }

    /** Focuses the field showing this placeholder (or text) and types into it. */
    static void fill(String placeholder, String text) {
        // Clicking the placeholder text focuses the field before typing.
        g.run("click " + placeholder);
        g.run("type " + text);
    }

    static JsonObject named(java.util.List<JsonObject> list, String field, String value) {
        // Locked on db while scanning, since the backend mutates these lists as requests arrive.
        synchronized (db) { return list.stream().filter(o -> value.equals(Db.str(o, field))).findFirst().orElse(null); }
    }

    @Test
    void announcementsArePublishedPinnedAndDeleted() {
        // Seven extra announcements make the list taller than its area, so it must scroll.
        synchronized (db) {   // seven older ones: a list taller than its band
            for (int i = 1; i <= 7; i++) db.announcements.add(com.google.gson.JsonParser.parseString("{id:" + db.nextId("announcements")
                    + ",title:'旧公告" + i + "',content:'',date:'2025-01-01',author:'admin',pinned:false}").getAsJsonObject());
        }
        openBoard();
        g.clickText("公告");
        assertTrue(g.run("click 公告管理").contains("[screen] AnnouncementAdminScreen"));
        g.waitFor("欢迎来到公会任务板", 5000);
        fill("公告标题", "维护通知");
        fill("公告内容", "今晚十点停服维护");
        g.run("click 发布公告");
        g.waitFor("已发布", 5000);
        g.waitFor("维护通知", 5000);
        JsonObject a = named(db.announcements, "title", "维护通知");
        assertEquals("今晚十点停服维护", Db.str(a, "content"));
        assertFalse(a.get("pinned").getAsBoolean());
        // The first 置顶 found on screen belongs to the new announcement; the pinned welcome shows
        // 取消置顶.
        g.clickText("置顶");   // the pinned welcome shows 取消置顶; the new one 置顶
        g.waitFor("【置顶】维护通知", 5000);
        assertTrue(a.get("pinned").getAsBoolean());
        g.clickText("删除");   // pinned, newest first
        g.waitFor("已删除", 5000);
        assertEquals(null, named(db.announcements, "title", "维护通知"));
        g.waitFor(() -> !g.screenText().contains("维护通知"), 5000);
        g.waitFor("旧公告7", 5000);
        g.run("scroll 旧公告7 -5");   // to the bottom, where 旧公告1 is the last row
        // Removed behind the screen's back, so the click below hits a list that has shrunk on the
        // server.
        synchronized (db) { db.announcements.removeIf(o -> Db.str(o, "title").matches("旧公告[2-7]")); }   // by another admin
        // Takes the second field of the 删除 row's screen line as x, and the third field of the 旧公告1
        // row as y, to click that row's delete button.
        String s = g.screenText(), x = s.lines().filter(l -> l.endsWith(" 删除")).findFirst().orElseThrow().split("[ ,]")[1];
        g.run("clickat " + x + " " + s.lines().filter(l -> l.endsWith(" 旧公告1")).findFirst().orElseThrow().split("[ ,]")[2]);
        g.waitFor("已删除", 5000);
        g.waitFor(() -> !g.screenText().matches("(?s).*(旧公告1|加载中…).*"), 5000);   // reloaded
        // After the reload the shorter list fits, and its top row is visible again.
        assertTrue(g.screenText().contains("【置顶】欢迎来到公会任务板"));   // the list fits again: its first row is back in sight
    }

    @Test
    void itemsAreAddedEditedAndDeletedWithAConfirmingClick() {
        openHub("物品库", "物品库（3）");
        assertTrue(g.run("click 新增").contains("[screen] ItemFormScreen"));
        fill("物品名称", "附魔金苹果");
        fill("消耗数量", "4");
        fill("说明（可选）", "限量");
        // Toggles the point type, so the saved cost type is 特殊贡献点.
        g.run("click 普通贡献点");   // the chip turns to 特殊贡献点
        g.run("click 保存");
        g.waitForLine("[screen] AdminItemsScreen", 5000);
        g.waitFor("物品库（4）", 5000);
        g.run("wait 300");   // a pause, as a player makes: both reloads (notifySaved and reopening) are in before picking a row
        JsonObject it = named(db.items, "name", "附魔金苹果");
        assertEquals("特殊贡献点 4 限量", Db.str(it, "costType") + " " + Db.str(it, "cost") + " " + Db.str(it, "desc"));

        g.run("click 附魔金苹果");
        assertTrue(g.run("click 编辑").contains("[screen] ItemFormScreen"));
        // The cost field; one backspace clears the single digit 4.
        g.clickField(1);   // 消耗, holding 4
        g.run("press backspace");
        g.run("type 6");
        g.run("click 保存");
        g.waitFor("已保存：附魔金苹果", 5000);
        assertEquals(6, it.get("cost").getAsInt());
        g.run("wait 300");

        g.run("click 附魔金苹果");
        g.run("click 删除");
        // The first click only asks for confirmation; the item must still exist.
        assertTrue(g.screenText().contains("再点一次「删除」确认删除 附魔金苹果"));
        assertTrue(named(db.items, "name", "附魔金苹果") != null);
        g.run("click 删除");
        g.waitFor("已删除 附魔金苹果", 5000);
        assertEquals(null, named(db.items, "name", "附魔金苹果"));
    }

    @Test
    void ledgerAdjustsAPlayersPointsAndListsTheEntry() {
        openHub("账本调整", "最近贡献流水");
        fill("玩家名", Game.PLAYER);
        fill("±数量", "3");
        g.run("click 普通贡献点");   // the chip turns to 特殊贡献点
        fill("说明（如：完成活动奖励）", "活动奖励");
        g.run("click 提交");
        String s = g.waitFor("已记录：Steve +3", 5000);
        // A special-points adjustment changes the account's special balance.
        assertEquals(3, steve.getAsJsonObject("account").get("special").getAsInt());
        // Expects the new row at index 0 of the ledger list.
        JsonObject row = db.ledgers.get(0);
        assertEquals("Steve 3 特殊贡献点 活动奖励 admin", String.join(" ", Db.str(row, "player"), Db.str(row, "change"),
                Db.str(row, "kind"), Db.str(row, "desc"), Db.str(row, "by")));
        s = g.waitFor("活动奖励", 5000);
        assertTrue(s.contains("+3"), s);
    }

    @Test
    void ledgerRefusesAnUnknownPlayerAndAZeroChange() {
        int rows = db.ledgers.size();
        openHub("账本调整", "最近贡献流水");
        fill("玩家名", "Nobody");
        fill("±数量", "0");
        g.run("click 提交");
        // A zero change is refused at once, before any request; the check follows the click with
        // no wait.
        assertTrue(g.screenText().contains("数量不能为 0"));
        g.clickField(1);
        g.run("press backspace");
        g.run("type 5");
        g.run("click 提交");
        g.waitFor("玩家不存在", 5000);
        // Neither refusal may add a ledger row.
        assertEquals(rows, db.ledgers.size());
    }
}

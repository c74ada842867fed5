/*
 * Drives the task posting form opened from the board through the shared client and backend, then
 * reads the stored task back from Db. The setup creates Steve with QQ 12345, makes him king of the
 * second country in the tags, and logs him in. Before each test, the board is opened and the test
 * waits until both tasks and tags have loaded, because the form's categories come from the board.
 * newest() copies the last task under the Db lock, so the checks read a stable snapshot after the
 * backend has written it.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.Db;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.YearMonth;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 6, J5: posting a task from the board (PostTaskScreen, its category fields, TaskFieldsScreen, DatePickerScreen,
 *  套用最近发布) and the form's own checks. Steve is a member and king of 北境 (he may open 北境 tasks himself). */
class PostTaskTest {
    static Game g;

    @BeforeAll
    static void start() {
        g = Game.withBackend();
        synchronized (db()) {
            g.user("Steve", "pwSteve", "12345");
            // Sets the king on countries[1], the entry used as 北境, inside the lock so the backend
            // never sees a half-edited tag list.
            db().tags.getAsJsonArray("countries").get(1).getAsJsonObject().addProperty("king", "Steve");
        }
        g.login("Steve", "pwSteve");
    }

    @BeforeEach
    void postScreen() {
        g.closeScreen();
        g.run("key key.daldavik.open");
        g.waitFor("共 ", 5000);
        g.waitFor("国家 2", 5000);   // tags too: the form takes its categories from the board
        g.clickText("发布任务");
        // The prompt asking for a category shows that the form is open and empty.
        g.waitFor("请先选择「分类」", 5000);
    }

    static Db db() { return g.backend.db; }

    static JsonObject newest() {
        // Copies the task, so later backend changes cannot alter what the test asserts on.
        synchronized (db()) { return db().tasks.get(db().tasks.size() - 1).deepCopy(); }
    }

    @Test
    void postsATaskWithCategoryFieldsAndACalendarDate() {
        // Each click on the category button advances to the next category; three clicks land on
        // 跑腿类, as the stored category shows.
        for (String c : new String[] {"分类: 无", "分类: 招工类", "分类: 黑奴类"}) g.clickText(c);
        g.clickField(1, "送胡萝卜");   // fields: QQ, 任务名称, 奖励, 完成期限, then 跑腿类's text fields
        g.clickField(2, "300 云币");
        g.clickField(4, "金胡萝卜");
        g.clickText("点击选择");   // 工作类型 opens its option list
        g.clickText("搬运物资");
        g.clickText("日历");
        g.waitFor("点日期即选中（默认 23:59 截止）", 5000);
        g.clickText("▶");
        g.clickText("28");
        // The calendar opens on the month of the date seven days ahead; ▶ moves one month on and
        // 28 picks that month's 28th, with the default 23:59 time.
        String day = YearMonth.from(LocalDate.now().plusDays(7)).plusMonths(1).atDay(28) + " 23:59";
        assertTrue(g.screenText().contains("\"" + day + "\""));
        g.fillField(1, "送金胡萝卜");   // corrected after the calendar: 完整编辑 keeps it
        g.clickText("完整编辑");
        g.waitFor("跑腿类专属信息", 5000);
        g.clickField(1, "主城");
        g.clickField(2, "北境港");
        g.clickText("请选择");   // 材料/耗材谁提供 cycles to its first option
        g.clickText("完成");
        // One click on the count of 1 makes it 2, which is the need stored below.
        g.clickText("需要人数: 1");
        g.clickText("提交");
        g.waitForLine("[screen] BoardScreen", 5000);
        g.waitFor("送金胡萝卜", 5000);   // refreshed, and the result stays in sight
        assertTrue(g.screenText().contains("已提交，等待管理员/国王审批"));
        JsonObject t = newest();
        // The QQ 12345 comes from Steve's profile, not from anything typed into the form.
        assertEquals("送金胡萝卜|300 云币|" + day + "|跑腿类|12345|2|Steve|待审批", String.join("|", Db.str(t, "title"),
                Db.str(t, "reward"), Db.str(t, "deadline"), Db.str(t, "category"), Db.str(t, "qq"), Db.str(t, "need"),
                Db.str(t, "issuer"), Db.str(t, "status")));
        // Category fields are stored in meta under short keys and also joined into desc as
        // label：value pairs separated by ；.
        assertEquals("{\"item\":\"金胡萝卜\",\"work\":\"搬运物资\",\"from\":\"主城\",\"to\":\"北境港\",\"mat\":\"发布人提供\"}",
                t.get("meta").toString());
        assertEquals("工作类型：搬运物资；物品/事项：金胡萝卜；起点：主城；终点：北境港；材料/耗材谁提供：发布人提供", Db.str(t, "desc"));
    }

    @Test
    void recentPostsServeAsTemplates() {
        int older, newer;
        synchronized (db()) {
            // nextId assigns the ids, so the newer task has the larger one and is offered first.
            older = db().nextId("tasks");
            db().tasks.add(JsonParser.parseString("{id:" + older + ",title:'旧任务',issuer:'Steve',status:'已完成',type:'成员任务',"
                    + "level:'简单',category:'收集类',country:'北境',reward:'50',deadline:'无期限',qq:'12345',meta:{item:'木头'}}").getAsJsonObject());
            newer = db().nextId("tasks");
            db().tasks.add(JsonParser.parseString("{id:" + newer + ",title:'修城墙',issuer:'Steve',status:'待接取',type:'成员任务',"
                    + "level:'普通',category:'建造类',country:'北境',reward:'800 云币',deadline:'2030-02-01',qq:'54321',need:3,"
                    + "meta:{place:'北境城门',size:'30×5×8'}}").getAsJsonObject());
        }
        g.clickText("套用最近发布");   // the first click loads the player's own tasks, newest first
        // The first click only starts loading Steve's tasks; after the wait, each further click
        // applies the next one, newest first.
        assertTrue(g.screenText().contains("正在读取最近发布…"));
        g.run("wait 1000");
        g.clickText("套用最近发布");
        String form = g.screenText();
        assertTrue(form.contains("已套用：#" + newer + "《修城墙》"), form);
        for (String s : new String[] {"分类: 建造类", "国家: 北境", "级别: 普通", "需要人数: 3", "\"修城墙\"", "\"800 云币\"",
                "\"2030-02-01\"", "\"54321\"", "\"北境城门\"", "\"30×5×8\""})
            assertTrue(form.contains(s), s + " in\n" + form);
        // A third click moves on to the older task, replacing every field of the form.
        g.clickText("套用最近发布");
        assertTrue(g.screenText().contains("已套用：#" + older + "《旧任务》"));
        g.clickText("提交");
        g.waitForLine("[screen] BoardScreen", 5000);
        JsonObject t = newest();   // 待接取: Steve manages 北境
        assertEquals("旧任务|收集类|北境|无期限|待接取|{\"item\":\"木头\"}", String.join("|", Db.str(t, "title"),
                Db.str(t, "category"), Db.str(t, "country"), Db.str(t, "deadline"), Db.str(t, "status"), t.get("meta").toString()));
    }

    @Test
    void aFieldTheRulesHideIsNotPublished() {
        g.clickText("分类: 无");   // 招工类
        g.clickField(1, "招矿工");
        g.clickField(2, "100");
        g.clickField(4, "挖矿工");
        // The place is typed first and then hidden by choosing 无, so the check shows that hidden
        // fields are dropped from the post.
        g.clickField(6, "主城东侧矿洞");   // 工作地点, then 是否指定地点 → 无 hides it
        g.clickText("点击选择");
        g.clickText("无");
        g.clickText("提交");
        g.waitForLine("[screen] BoardScreen", 5000);
        JsonObject t = newest();
        // The place field appears in neither meta nor desc.
        assertEquals("{\"job\":\"挖矿工\",\"hasPlace\":\"无\"}|招什么工：挖矿工；是否指定地点：无", t.get("meta") + "|" + Db.str(t, "desc"));
    }

    @Test
    void refusesUnsafeTextAndARewardAboveTheKnownBalance() {
        // The size is recorded first so the test can show that neither refused submit adds a task.
        int before = db().tasks.size();
        g.clickText("分类: 无");   // 招工类
        g.clickField(1, "<b>挖矿</b>");
        g.clickField(2, "5000");
        g.clickField(4, "挖矿工");
        g.clickText("提交");
        assertTrue(g.screenText().contains("内容不能包含 < > & \" ' ` \\ 等特殊字符"));
        g.fillField(1, "挖矿");
        // A balance reply gives the form a known balance of 1,000 to compare the 5,000 reward
        // against.
        g.run("chat 你的余额：1,000 云币");
        g.clickText("提交");
        assertTrue(g.screenText().contains("云币不足：奖励 5,000，当前余额 1,000"));
        assertEquals(before, db().tasks.size());
    }
}

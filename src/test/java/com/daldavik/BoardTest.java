/*
 * Browses the board and reads tasks against one backend seeded in @BeforeAll with four users, a
 * rating on task #2 and two added tasks, logged in as Steve. The tests have no order. @BeforeEach
 * resets the window size and the preferred tab, reopens the board and waits for tasks and tags, so
 * each test starts from the same view. Most checks go through rows, which parses the screen's text
 * and field lines with AT, keeps known titles drawn left of x 340, and orders them by y. Tests
 * that pin a task or add one undo that before they end.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.Db;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 6, J3-J4: browsing the board (tabs, search, sort, FilterScreen, 历史, pins, keys, the wide preview) and reading
 *  a task (TaskPanel and TaskDetailScreen). Open tasks: #1 运送… (Alice), #3 收集钻石 (Carol), #4 清理四个区块 (Steve);
 *  #2 修建北境瞭望塔 is 已完成. */
class BoardTest {
    static Game g;
    /**
     * Groups are x, y and text; for example, "[text] 12,80 收集钻石" gives 12, 80 and 收集钻石.
     */
    static final Pattern AT = Pattern.compile("\\[(?:text|field)] (\\d+),(\\d+) (.*)");
    static final String SEND = "运送 64 个面包到主城港", GEMS = "收集钻石", CLEAR = "清理四个区块", TOWER = "修建北境瞭望塔";

    @BeforeAll
    static void start() {
        g = Game.withBackend();
        synchronized (db()) {
            for (String n : new String[] {"Steve", "Alice", "Bob", "Carol"})
                g.user(n, "pw" + n, "12345");
            // The JSON uses single quotes and unquoted keys, which JsonParser reads leniently.
            // Index 1 is the second task in db.tasks.
            db().tasks.get(1).add("rating", JsonParser.parseString("{score:4,text:'塔很结实',by:'Bob'}"));
            add("{title:'收集钻石',type:'成员任务',level:'困难',category:'收集类',country:'北境',status:'待接取',issuer:'Carol',"
                    + "accepter:'',reward:'5000 云币',deadline:'2030-03-01',desc:'物品名称：钻石；数量：64 个'}");
            add("{title:'清理四个区块',type:'成员任务',level:'普通',category:'黑奴类',country:'大明',status:'进行中',issuer:'Steve',"
                    + "accepter:'Alice',reward:'800 云币',deadline:'2029-12-31',qq:'12345',need:2,helpers:['Bob'],contribAmount:2,"
                    + "desc:'工作类型：挖区块',meta:{work:'挖区块',chunks:'4',price:'200'}}");
        }
        g.login("Steve", "pwSteve");
    }

    @BeforeEach
    void board() {
        g.closeScreen();
        g.run("size 854 480");
        GuildConfig.get().prefTab = 0;   // the board reopens on the tab last chosen
        g.run("key key.daldavik.open");
        g.waitFor("共 ", 5000);
        g.waitFor("国家 2", 5000);   // tags too
    }

    static Db db() { return g.backend.db; }

    static int add(String json) {
        synchronized (db()) {
            JsonObject t = JsonParser.parseString(json).getAsJsonObject();
            // The id is set before the task is stored and is returned, so a test can find or
            // remove that task later.
            int id = db().nextId("tasks");
            t.addProperty("id", id);
            db().tasks.add(t);
            return id;
        }
    }

    /** The given task titles in the order the list (left of the preview) draws them, top to bottom. */
    static List<String> rows(String... titles) {
        List<String> want = List.of(titles);
        // x below 340 drops the preview's copy of a title, sorting by y gives top-to-bottom order,
        // and distinct keeps a title only once.
        return g.screenText().lines().map(AT::matcher)
                .filter(m -> m.matches() && want.contains(m.group(3)) && Integer.parseInt(m.group(1)) < 340)
                .sorted(Comparator.comparingInt(m -> Integer.parseInt(m.group(2)))).map(m -> m.group(3)).distinct().toList();
    }

    static List<String> rows() { return rows(SEND, GEMS, CLEAR, TOWER); }

    @Test
    void tabsShowTasksCountriesRankAnnouncementsAndMine() {
        // Any count or sync time is accepted, but the line must report four users and one
        // completed task.
        Pattern line = Pattern.compile("共 \\d+ 个任务 · 同步于 \\d\\d:\\d\\d · 全站 4 人 · 开放 \\d+ · 已完成 1");
        g.waitFor(() -> line.matcher(g.screenText()).find(), 5000);
        String s = g.screenText();
        assertTrue(s.contains("v1.6.1") && s.contains("发布 Carol   接取 待定") && s.contains("新"), s);
        g.clickText("国家 2");
        g.waitFor("国王 — · 任务 2 · 在办 1 · 完成 1 · 管理员 0", 5000);
        g.clickText("▸ 北境");
        // Expanding 北境 lists its completed tower above its open gem task.
        assertEquals(List.of(TOWER, GEMS), rows());
        g.clickText("排行");
        assertTrue(g.screenText().contains("Carol") && g.screenText().contains("1 个"));
        g.clickText("公告");
        assertTrue(g.screenText().contains("【置顶】欢迎来到公会任务板"));
        g.clickText("我的");
        assertTrue(g.screenText().contains("站内通知"));
        g.clickText("国家 2");
        g.clickText(TOWER);   // a task row of a country: back on the 任务 tab, shown in the preview
        // Clicking an archived task from a country returns to the default list of open tasks and
        // shows #2 in the preview.
        assertEquals(List.of(GEMS, SEND, CLEAR), rows());
        assertTrue(g.screenText().contains("#2  国家任务 · 普通 · 建造类 · 北境"));
    }

    @Test
    void searchAndSortOrderTheList() {
        g.clickField(0, "钻石");
        assertEquals(List.of(GEMS), rows());
        g.run("press backspace");
        // Two backspaces delete the two characters of 钻石, so the full list returns.
        g.run("press backspace");
        assertEquals(List.of(GEMS, SEND, CLEAR), rows());   // 排序:状态 (待接取 first, newest first)
        // Each click moves the sort to its next mode. The order asserted after a click, and its
        // comment, belong to the mode the click selects.
        g.clickText("排序:状态");
        assertEquals(List.of(CLEAR, GEMS, SEND), rows());   // 截止: soonest first, 无期限 last
        g.clickText("排序:截止");
        assertEquals(List.of(GEMS, CLEAR, SEND), rows());   // 奖励: highest first
        g.clickText("排序:奖励");
        assertEquals(List.of(CLEAR, GEMS, SEND), rows());   // 最新
        g.clickText("排序:最新");
        assertTrue(g.screenText().contains("排序:状态"));
    }

    @Test
    void filterScreenHistoryAndTheClearChip() {
        g.run("press f");
        g.waitFor("筛选任务", 5000);
        g.clickText("北境");
        // 完成 closes the filter screen and applies the country filter.
        g.clickText("完成");
        assertEquals(List.of(GEMS), rows());
        assertTrue(g.screenText().contains("筛选·北境"));
        g.clickText("历史");
        // 历史 adds the archived tower to the filtered list.
        assertEquals(List.of(GEMS, TOWER), rows());
        g.clickText("筛选:北境  ✕清除");
        // The chip clears only the country filter; history stays on, so all four tasks show.
        assertEquals(List.of(GEMS, SEND, CLEAR, TOWER), rows());
        g.clickText("含已结束");
        assertEquals(List.of(GEMS, SEND, CLEAR), rows());
        g.clickText("筛选");
        g.clickText("我发布的");
        g.clickText("完成");
        // Only the area-clearing task was issued by Steve.
        assertEquals(List.of(CLEAR), rows());
        g.run("press f");
        g.clickText("重置");
        g.clickText("完成");
        assertEquals(List.of(GEMS, SEND, CLEAR), rows());
    }

    @Test
    void pinnedTasksGetAStarAndComeFirst() {
        g.clickText(SEND);
        g.clickText("置顶");
        assertEquals(List.of(SEND, GEMS, CLEAR), rows());
        assertTrue(g.screenText().contains("★#1"));
        // Pinned task ids are kept as a string in GuildConfig, which is empty once nothing is
        // pinned.
        assertEquals("1", GuildConfig.get().pinnedTasks);
        g.clickText("取消置顶");
        assertEquals(List.of(GEMS, SEND, CLEAR), rows());
        assertEquals("", GuildConfig.get().pinnedTasks);
    }

    @Test
    void keysSelectOpenRefreshAndSwitchTabs() {
        g.run("press down");
        g.run("press down");
        g.run("press enter");   // wide window: the second row goes to the preview
        // Two downs select the second row, SEND. In a wide window it is drawn twice, once in the
        // list and once in the preview.
        assertEquals(2, g.screenText().lines().filter(l -> l.endsWith(" " + SEND)).count());
        g.run("press right");
        assertTrue(g.screenText().contains("全部展开"));   // 国家
        g.run("press left");
        // A task added only in the database appears after r refreshes. It is removed afterwards so
        // the other tests see the same lists.
        int id = add("{title:'刚发布的任务',status:'待接取',issuer:'Carol',reward:'10'}");
        g.run("press r");
        g.waitFor("刚发布的任务", 5000);
        synchronized (db()) { db().tasks.removeIf(t -> t.get("id").getAsInt() == id); }
        g.run("size 400 300");   // narrow window: Enter opens the task's own screen
        g.run("press down");
        g.run("press enter");
        assertTrue(g.screen() instanceof com.daldavik.ui.TaskDetailScreen);
    }

    @Test
    void aTaskReadsInThePreviewAndItsDetailScreen() {
        g.clickText(SEND);
        for (int i = 0; i < 20; i++) g.screenText();   // 20 frames of Alice's task queue her /bal once, not 20 times
        g.clickText(GEMS);
        String p = g.screenText();
        for (String s : new String[] {"#3  成员任务 · 困难 · 收集类 · 北境 · 奖励: 5000 云币", "物品名称：钻石；数量：64 个", "2030-03-01"})
            assertTrue(p.contains(s), s + " in\n" + p);
        g.run("chat Carol 的余额：12,345 云币");   // the preview queued the issuer's /bal, so this reply counts
        assertTrue(g.screenText().contains("Carol（余额 12,345）"));
        g.clickText(CLEAR);
        g.clickText("更多…");   // 完整详情 is beyond the panel's first three actions
        String d = g.waitFor("任务说明", 5000);
        for (String s : new String[] {"黑奴类", "接取人", "Alice", "+2 点", "2 人", "协作人", "Bob", "── 任务要求 ──",
                "· 合计：4 个区块（1024 格）", "· 预计总价：800 云币", "工作类型：挖区块"})
            assertTrue(d.contains(s), s + " in\n" + d);
        // The last task in db is the area-clearing task seeded last. Its reward is changed so that
        // 刷新 on the detail screen has something new to show.
        synchronized (db()) { db().tasks.get(db().tasks.size() - 1).addProperty("reward", "900 云币"); }
        g.clickText("刷新");
        g.waitFor("已刷新", 5000);
        assertTrue(g.screenText().contains("900 云币"));
        g.closeScreen();
        g.run("cmd gb 2");   // an archived task still opens in the preview, with its rating
        g.waitFor("评价 4 星：塔很结实", 5000);
    }
}

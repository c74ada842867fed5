package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.Db;
import com.daldavik.ui.BoardScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 6, J6-J9: claimer, issuer and manager flows and comments through the board's panel and TaskDetailScreen,
 *  then the task rules the server keeps. Steve (member) is king of 北境, so he manages 北境 but not 大明. */
class TaskFlowTest {
    static Game g;

    @BeforeAll
    static void start() {
        g = Game.withBackend();
        synchronized (db()) {
            for (String n : new String[] {"Steve", "Alice", "Bob"})
                g.user(n, "pw" + n, "12345");
            db().tags.getAsJsonArray("countries").get(1).getAsJsonObject().addProperty("king", "Steve");
        }
        g.login("Steve", "pwSteve");
    }

    @BeforeEach
    void openBoard() { board(); }

    static void board() {
        g.closeScreen();
        g.run("size 854 480");
        g.run("key key.daldavik.open");
        g.waitFor("共 ", 5000);
    }

    static Db db() { return g.backend.db; }

    /** A task on the server: title, status, issuer, accepter, country, contribution. */
    static int task(String title, String status, String issuer, String accepter, String country, int contrib) {
        synchronized (db()) {
            JsonObject t = new JsonObject();
            int id = db().nextId("tasks");
            t.addProperty("id", id);
            for (String[] f : new String[][] {{"title", title}, {"status", status}, {"issuer", issuer}, {"accepter", accepter},
                    {"country", country}, {"type", "成员任务"}, {"category", "跑腿类"}, {"reward", "100 云币"}, {"deadline", "2030-01-01"}})
                t.addProperty(f[0], f[1]);
            t.addProperty("contribAmount", contrib);
            t.addProperty("contribType", contrib > 0 ? "普通贡献度" : "");
            db().tasks.add(t);
            return id;
        }
    }

    static <T> T on(int id, Function<JsonObject, T> read) {
        synchronized (db()) {
            return read.apply(db().tasks.stream().filter(t -> t.get("id").getAsInt() == id).findFirst().orElse(null));
        }
    }

    static int y(String drawn) { return Integer.parseInt(drawn.split("[ ,]")[2]); }

    static String status(int id) { return on(id, t -> t == null ? "(gone)" : Db.str(t, "status")); }

    static void set(int id, String field, String value) { on(id, t -> { t.addProperty(field, value); return t; }); }

    /** Refreshes the board (R) and selects the task in the wide preview panel (again if the rows moved meanwhile). */
    static void select(String title) {
        if (!(g.screen() instanceof BoardScreen)) board();
        g.run("press r");
        g.waitFor(() -> {
            long n = g.screenText().lines().filter(l -> l.endsWith(" " + title)).count();
            if (n == 1) g.clickText(title);
            return n == 2;
        }, 5000);
    }

    /** Opens the task's TaskDetailScreen from the panel's 完整详情 (or 更多…). */
    static void detail(String title) {
        select(title);
        g.clickText(g.screenText().contains(" 更多…") ? "更多…" : "完整详情");
        g.waitFor("任务说明", 5000);
    }

    /** Clicks the button, then waits for the message its reply shows. */
    static void act(String button, String message) {
        g.waitFor(button, 5000);   // a list reply sent before the last action may show the old state a moment
        g.clickText(button);
        g.waitFor(message, 5000);
    }

    static String apiError(String path) {
        AtomicReference<String> out = new AtomicReference<>();
        Api.post(path, new JsonObject(), r -> out.set(r.ok ? "ok" : r.message()));
        g.waitFor(() -> out.get() != null, 5000);
        return out.get();
    }

    @Test
    void claimerClaimsSubmitsWithdrawsAndAbandonsInThePanel() {
        int id = task("跑腿送面包", "待接取", "Alice", "", "大明", 0);
        select("跑腿送面包");
        g.clickText("接取任务");
        g.waitForLine("[screen] ComposeScreen", 5000);
        String compose = g.screenText();
        assertTrue(compose.contains("\"Alice\"") && compose.contains("我接取了任务 #" + id), compose);
        assertEquals("Steve", on(id, t -> Db.str(t, "accepter")));
        g.run("press escape");
        act("提交完成", "已提交，等待确认");
        assertEquals("待确认完成", status(id));
        act("撤回提交", "已撤回");
        assertEquals("进行中", status(id));
        act("放弃", "再点一次确认「放弃任务」");
        assertEquals("进行中", status(id));
        act("放弃", "已放弃任务");
        assertEquals("待接取", status(id));
        assertEquals("", on(id, t -> Db.str(t, "accepter")));
    }

    @Test
    void rightClickOrSpaceQuickClaimsARow() {
        int a = task("右键接取的任务", "待接取", "Bob", "", "大明", 0);
        g.run("press r");
        g.waitFor("右键接取的任务", 5000);
        g.clickText("右键接取的任务", 1);
        g.waitForLine("[screen] ComposeScreen", 5000);
        assertTrue(g.screenText().contains("已接取：右键接取的任务（可私聊发布人沟通）"));
        assertEquals("进行中", status(a));
        g.run("press escape");
        int b = task("空格接取的任务", "待接取", "Bob", "", "大明", 0);   // newest open task: first row
        g.run("press r");
        g.waitFor("空格接取的任务", 5000);
        g.run("press down");
        g.run("press space");
        g.waitForLine("[screen] ComposeScreen", 5000);
        assertEquals("进行中", status(b));
        assertEquals("Steve", on(b, t -> Db.str(t, "accepter")));
    }

    @Test
    void issuerRejectsThenConfirmsCompletionAndRates() {
        int id = task("请人挖沙", "待确认完成", "Steve", "Alice", "大明", 0);
        detail("请人挖沙");
        act("驳回完成", "已驳回，任务退回进行中");
        assertEquals("进行中", status(id));
        set(id, "status", "待确认完成");   // Alice submits again
        act("刷新", "已刷新");
        String[] drawn = g.screenText().lines().filter(l -> l.startsWith("[text] ")).toArray(String[]::new);   // buttons first
        int statusY = y(java.util.Arrays.stream(drawn).filter(l -> l.endsWith(" 已刷新")).findFirst().orElseThrow());
        assertTrue(y(drawn[0]) - statusY >= 12, "the status line is drawn over the top row of buttons");
        act("确认完成", "已确认完成，贡献度已发放");
        assertEquals("已完成", status(id));
        g.waitForLine("[server] /pay Alice 100", 5000);
        g.clickText("评价");
        g.waitForLine("[screen] RateScreen", 5000);
        g.clickText("★");   // the first star: 1 star
        g.clickField(0, "挖得很干净");
        g.clickText("提交评价");
        g.waitForLine("[screen] TaskDetailScreen", 5000);
        assertEquals("{\"score\":1,\"text\":\"挖得很干净\",\"by\":\"Steve\"}", on(id, t -> t.get("rating").toString()));
    }

    @Test
    void issuerExtendsCancelsAndCloses() {
        int open = task("待续期的任务", "待接取", "Steve", "", "大明", 0);
        detail("待续期的任务");
        act("续期+7天", "已续期 7 天");
        assertEquals("2030-01-08", on(open, t -> Db.str(t, "deadline")));
        act("取消发布", "再次点击「确认取消?」将取消该任务");
        g.clickText("确认取消?");
        g.waitForLine("[screen] BoardScreen", 5000);
        assertEquals("(gone)", status(open));
        int busy = task("进行中要关闭", "进行中", "Steve", "Alice", "大明", 0);
        select("进行中要关闭");
        act("关闭任务", "任务已关闭");
        assertEquals("已下架", status(busy));
        assertEquals("发布人关闭", on(busy, t -> Db.str(t, "closeReason")));
    }

    @Test
    void managerApprovesRejectsCompletesEditsAndTakesDown() {
        int ok = task("北境待审批甲", "待审批", "Alice", "", "北境", 2);
        int no = task("北境待审批乙", "待审批", "Alice", "", "北境", 0);
        int run = task("北境进行中", "进行中", "Bob", "Alice", "北境", 0);
        select("北境待审批甲");
        act("同意发布", "已同意发布");
        assertEquals("待接取", status(ok));
        assertEquals("2", on(ok, t -> Db.str(t, "contribAmount")));
        select("北境待审批乙");
        act("审批驳回", "再点一次确认「审批驳回」");
        act("审批驳回", "已驳回");
        assertEquals("已拒绝", status(no));
        detail("北境进行中");
        act("确认完成", "已确认完成，贡献度已发放");
        assertEquals("已完成", status(run));
        detail("北境待审批甲");
        g.clickText("编辑");
        g.waitForLine("[screen] EditTaskScreen", 5000);
        g.clickText("分类: 跑腿类");
        g.clickField(0, "改");
        g.clickText("保存");
        g.waitForLine("[screen] TaskDetailScreen", 5000);
        assertEquals("北境待审批甲改|跑商类", on(ok, t -> Db.str(t, "title") + "|" + Db.str(t, "category")));
        assertTrue(g.screenText().contains("北境待审批甲改"));
        g.clickText("下架");
        g.clickText("确认下架?");
        g.waitForLine("[screen] BoardScreen", 5000);
        assertEquals("(gone)", status(ok));
    }

    @Test
    void commentsAreWrittenAndDeletedInTheirScreenAndShownInThePanel() {
        int id = task("有留言的任务", "待接取", "Alice", "", "大明", 0);
        detail("有留言的任务");
        g.clickText("留言");
        g.waitForLine("[screen] CommentsScreen", 5000);
        g.waitFor("还没有留言", 5000);
        g.clickField(0, "我今晚能做");
        g.run("press enter");
        g.waitFor("任务 #" + id + " 留言（1）", 5000);
        synchronized (db()) { assertEquals("Steve", Db.str(db().comments.get(0), "from")); }
        g.clickText("×");
        g.waitFor("已删除留言", 5000);
        synchronized (db()) { assertTrue(db().comments.isEmpty()); }
        g.run("press escape");
        g.run("press escape");
        synchronized (db()) {
            db().comments.add(JsonParser.parseString("{id:90,taskId:" + id + ",from:'Alice',text:'欢迎来接',ts:"
                    + System.currentTimeMillis() + "}").getAsJsonObject());
        }
        select("有留言的任务");
        g.clickText("留言");
        g.waitFor("欢迎来接", 5000);
        g.clickText("写留言");
        g.waitForLine("[screen] CommentsScreen", 5000);
        g.run("press escape");
        synchronized (db()) {
            db().comments.add(JsonParser.parseString("{id:91,taskId:" + id + ",from:'Bob',text:'我也想接',ts:"
                    + System.currentTimeMillis() + "}").getAsJsonObject());
        }
        g.clickText("刷新留言");
        g.waitFor("我也想接", 5000);
        synchronized (db()) {   // a thread longer than the panel: the wheel brings its end in sight
            for (int i = 1; i <= 16; i++) db().comments.add(JsonParser.parseString("{id:" + (100 + i) + ",taskId:" + id
                    + ",from:'Bob',text:'第" + i + "条',ts:" + System.currentTimeMillis() + "}").getAsJsonObject());
        }
        g.clickText("刷新留言");
        g.waitFor("第1条", 5000);
        assertFalse(g.screenText().contains("第16条"));
        g.run("scroll 欢迎来接 -20");
        assertTrue(g.screenText().contains("第16条"));
        task("没有留言的任务", "待接取", "Alice", "", "大明", 0);
        select("没有留言的任务");   // the 留言 tab stays open and shows this task's thread
        g.waitFor("还没有留言", 5000);
        assertFalse(g.screenText().contains("我也想接"));
    }

    @Test
    void anotherTaskSelectedMeanwhileKeepsThePanelAndAsksForItsOwnConfirmation() {
        int a = task("先提交的任务", "进行中", "Alice", "Steve", "大明", 0);
        int b = task("后选中的任务", "进行中", "Bob", "Steve", "大明", 0);
        select("先提交的任务");
        act("放弃", "再点一次确认「放弃任务」");
        select("后选中的任务");
        g.clickText("放弃");   // within the 3 s: still only arms, for this task
        assertTrue(g.screenText().contains("再点一次确认「放弃任务」"));
        select("先提交的任务");
        synchronized (db()) {   // the reply waits while the player picks the other task
            g.clickText("提交完成");
            g.clickText("后选中的任务");
        }
        String s = g.waitFor("已提交，等待确认", 5000);
        assertEquals(2, s.lines().filter(l -> l.endsWith(" 后选中的任务")).count(), s);   // its row and the panel
        assertEquals("待确认完成|进行中", status(a) + "|" + status(b));
    }

    @Test
    void aClaimOfATaskThatIsNotOpenIsRefused() {
        int id = task("被抢先的任务", "待接取", "Bob", "", "大明", 0);
        select("被抢先的任务");
        set(id, "status", "进行中");   // Alice claims it first, the board has not synced yet
        set(id, "accepter", "Alice");
        g.clickText("接取任务");
        g.waitFor("任务当前状态为「进行中」，不能进行此操作", 5000);
        assertEquals("Alice", on(id, t -> Db.str(t, "accepter")));
    }

    @Test
    void onlyTheIssuerConfirmsCompletion() {
        int id = task("只有发布人能确认", "待确认完成", "Alice", "Steve", "大明", 0);
        select("只有发布人能确认");
        assertFalse(g.screenText().lines().anyMatch(l -> l.endsWith(" 确认完成")));
        assertEquals("只有发布人可以确认完成", apiError("/api/tasks/" + id + "/complete-by-publisher"));
        assertEquals("待确认完成", status(id));
    }

    @Test
    void aManagerOfAnotherCountryCannotApprove() {
        int id = task("大明待审批", "待审批", "Alice", "", "大明", 0);
        select("大明待审批");
        assertFalse(g.screenText().contains("同意发布"));
        assertEquals("你不能审批该国家的任务", apiError("/api/tasks/" + id + "/approve"));
        assertEquals("待审批", status(id));
    }

    @Test
    void completionAwardsTheContributionOnce() {
        int id = task("有贡献度的任务", "待确认完成", "Steve", "Bob", "大明", 3);
        select("有贡献度的任务");
        act("确认完成", "已确认完成");
        assertEquals("已完成", status(id));
        assertTrue(apiError("/api/tasks/" + id + "/complete-by-publisher").contains("已完成"));
        synchronized (db()) {
            assertEquals(3, db().findUser("Bob").getAsJsonObject("account").get("normal").getAsInt());
            assertEquals(1, db().ledgers.stream().filter(l -> Db.str(l, "desc").contains("#" + id)).count());
        }
    }
}

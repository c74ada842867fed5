/*
 * Drives one shared Game through text commands (chat lines, /pay, key presses, clicks, typing,
 * window size) and checks the wallet screen's text against the MoneyLog rows those commands
 * produce. The game starts once, with a money ledger file already written into its config. Each
 * test begins with no screen open and ends by clearing MoneyLog. Only the test ordered 1 sees the
 * preloaded rows: JUnit's OrderAnnotation orderer runs it before the unnumbered tests, and the
 * clearing hook then empties the ledger. Every expected row list puts the newest row first.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Issue 3, J23: the wallet — chat and /pay feed the ledger, MoneyScreen's actions, the board's daily brief. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WalletTest {
    /**
     * Shared by every test, so anything a test changes on it (window size, locale-dependent text,
     * open screen) carries into the next test unless reset.
     */
    static Game g;

    @BeforeAll
    static void start() {
        // The three rows are timestamped 3, 2 and 1 seconds before start, so they sort between the
        // live chat row and the imported log row in the first test.
        long now = System.currentTimeMillis();
        // a ledger left by an older version: a balance reply and a double delivery recorded as trades
        String old = "[" + entry(now - 3000, 1000, "其他", "你的余额: 1,000 云币") + ","
                + entry(now - 2000, 640, "官方出售", "你向官方商店出售了 64 个 玉米，获得 640 云币") + ","
                + entry(now - 1000, 640, "官方出售", "你向官方商店出售了 64 个 玉米，获得 640 云币") + "]";
        // The callback writes the old ledger into the game directory before the game reads its
        // config.
        g = Game.start(false, (dir, config) -> Game.write(dir.resolve("config/daldavik-money.json"), old));
    }

    /**
     * Built by plain concatenation with no escaping, so a note must not contain a double quote or
     * a backslash.
     */
    static String entry(long t, long amount, String kind, String note) {
        return "{\"time\":" + t + ",\"amount\":" + amount + ",\"kind\":\"" + kind + "\",\"note\":\"" + note + "\"}";
    }

    @BeforeEach
    void noScreen() { g.closeScreen(); }

    /**
     * Clearing here means rows() in each test lists only that test's own entries.
     */
    @AfterEach
    void emptyLedger() { MoneyLog.clear(); }

    static List<String> rows() {
        // An entry with no counterpart ends in a trailing space, e.g. "640 官方出售 ".
        return MoneyLog.all().stream().map(e -> (long) e.amount + " " + e.kind + " " + e.who).toList();
    }

    static String wallet() {
        // Closing first makes the key press open the wallet fresh instead of acting on whatever
        // screen is up.
        g.closeScreen();
        g.run("key key.daldavik.wallet");
        return g.screenText();
    }

    @Test
    @Order(1)
    void importLogsSkipsWhatIsRecordedAndMisrecordsAreCleanedOnTheSecondClick() {
        g.run("chat Bob 向你转账 500");   // recorded live, and written to logs/latest.log by the game
        // Mimics the game's log line prefix, stamped one minute ago.
        String at = "[" + LocalTime.now().minusMinutes(1).withNano(0) + "] [Render thread/INFO]: [CHAT] ";
        // One money line and one plain greeting, so only one line is importable.
        Game.write(g.dir.resolve("logs/2026-01-01-1.log"), at + "你从 Dora 的商店购买了 2 个 钻石，花费 1,200 云币\n" + at + "你好\n");
        wallet();
        g.run("click 导入日志");
        // Bob's transfer also sits in latest.log but is already recorded, so only Dora's purchase
        // counts.
        assertTrue(g.screenText().contains("已导入 1 条"));
        g.run("click 导入日志");
        String s = g.screenText();
        assertTrue(s.contains("日志里没有可导入的收支") && s.contains("钻石") && s.contains("Dora") && s.contains("-1,200"), s);
        // The two 640 rows and the 1000 row come from the preloaded ledger.
        assertEquals(List.of("500 转账 Bob", "640 官方出售 ", "640 官方出售 ", "1000 其他 ", "-1200 商店购买 Dora"), rows());

        g.run("click 清理误记");
        // The first click only asks for confirmation; the size check below shows nothing was
        // removed yet.
        assertTrue(g.screenText().contains("再点一次确认清理 2 条"));
        assertEquals(5, MoneyLog.all().size());
        g.run("click 清理误记");
        assertTrue(g.screenText().contains("已清理 2 条误记"));
        // The balance row and one of the two identical 640 sales are gone.
        assertEquals(List.of("500 转账 Bob", "640 官方出售 ", "-1200 商店购买 Dora"), rows());
    }

    @Test
    void chatMoneyLinesAndOwnPayBecomeOneRowEachShownInTheWallet() {
        int feed = ChatFeed.all().size();
        g.run("chat Carl 向你转账 500");   // reaches the wallet twice: ALLOW_GAME and GAME
        assertEquals(List.of("500 转账 Carl"), rows());
        assertEquals(feed, ChatFeed.all().size());   // the second delivery is claimed, not filed as a system message
        assertTrue(g.run("send pay Alex 100").contains("[server] /pay Alex 100"));
        assertEquals(List.of("-100 转账 Alex", "500 转账 Carl"), rows());
        g.run("chat 100 云币已发送到 Alex。");   // the server's confirmation is merged into that row
        assertEquals(List.of("-100 转账 Alex", "500 转账 Carl"), rows());
        // Index 0 is Alex's row, because it is the newest.
        assertEquals("100 云币已发送到 Alex。", MoneyLog.all().get(0).note);
        String s = wallet();
        // The net is 500 − 100 = +400 across the two rows.
        assertTrue(s.contains("转入") && s.contains("Carl") && s.contains("+500") && s.contains("转出")
                && s.contains("Alex") && s.contains("-100") && s.contains("净资产 +400") && s.contains("共 2 笔"), s);
        g.closeScreen();
        // Reaches MoneyScreen the other way, through the board's 钱包 button.
        g.run("key key.daldavik.open");
        assertTrue(g.run("click 钱包").contains("[screen] MoneyScreen"));
        assertTrue(g.screenText().contains("Carl"));
    }

    @Test
    void manualEntriesAreRecordedDeletedBySelectionAndCleared() {
        wallet();
        g.run("click 金额");
        // The grouping comma is accepted, giving 1500.
        g.run("type 1,500");
        g.run("click 备注");
        g.run("type 卖钻石");
        g.run("click 记一笔");
        assertTrue(g.screenText().contains("已记一笔 +1,500"));
        g.run("click 金额");
        g.run("type 200");
        // Flipping the direction turns the typed 200 into −200.
        g.run("click 收入");   // toggles to 支出; the typed amount stays
        g.run("click 记一笔");
        assertEquals(List.of("-200 手工 ", "1500 手工 "), rows());
        String s = g.screenText();
        assertTrue(s.contains("卖钻石") && s.contains("手工记账") && s.contains("+1,500") && s.contains("-200"), s);

        // The row that is right-clicked ends up being the −200 one, as the rows left after the
        // delete show.
        g.run("rclick 手工记账");
        g.run("click 删除所选");
        assertTrue(g.screenText().contains("已删除 1 条"));
        assertEquals(List.of("1500 手工 "), rows());
        // One click clears everything, with no confirmation step.
        g.run("click 清空账本");
        s = g.screenText();
        assertTrue(s.contains("已清空账本") && s.contains("账本里还没有记录"), s);
        assertEquals(List.of(), rows());
    }

    @Test
    void theNarrowLayoutDeletesEveryRightClickedRow() {
        g.run("chat Carl 向你转账 500");
        g.run("chat Dora 向你转账 300");
        // The finally block restores 854×480, because the shared game would otherwise keep the
        // narrow layout for later tests.
        g.run("size 360 300");   // narrow: the buttons in one row at the bottom
        try {
            wallet();
            g.run("rclick Carl");
            // Right-clicks add to the selection rather than replacing it, so both rows go.
            g.run("rclick Dora");
            g.run("click 删除所选");
            assertTrue(g.screenText().contains("已删除 2 条"));
            assertEquals(List.of(), rows());
        } finally {
            g.run("size 854 480");
        }
    }

    @Test
    void diagnoseShowsUnrecordedMoneyLinesAndStatsRankBuyersAndItems() {
        // A balance reply is not a transaction, so only Alice's sale reaches the ledger.
        g.run("chat 你的余额: 1,000 云币");
        g.run("chat Alice 从你的商店购买了 16 个 铁锭，你获得了 3,200 云币");
        assertEquals(List.of("3200 商店出售 Alice"), rows());
        wallet();
        g.run("click 诊断");
        String s = g.screenText();
        assertTrue(s.contains("诊断：最近收到的相关聊天") && s.contains("你的余额: 1,000 云币"), s);
        g.run("click 诊断");
        Locale was = Locale.getDefault();
        // The default locale is JVM-wide, so the finally block must restore it before other tests
        // render amounts.
        Locale.setDefault(Locale.GERMANY);   // groups digits with a dot: 3.200
        try {
            g.run("click 统计");
            // The text is read inside the try, while amounts still format with the German
            // grouping.
            s = g.screenText();
        } finally {
            Locale.setDefault(was);
        }
        assertTrue(s.contains("收支统计") && s.contains("近 7 天") && s.contains("+3.200") && s.contains("Alice")
                && s.contains("铁锭") && s.contains("1 笔"), s);
    }

    @Test
    void theBoardsDailyBriefReadsYesterdaysTotals() throws Exception {
        Path log = g.dir.resolve("logs/yesterday.log");
        Game.write(log, "[10:00:00] [Render thread/INFO]: [CHAT] 从 Bob 收到了 500 云币。\n"
                + "[11:00:00] [Render thread/INFO]: [CHAT] 你向 Carl 转账 200 云币\n");
        // Sets the file time to noon of yesterday (12 × 3,600,000 ms after its start), so the
        // time-only lines are dated yesterday.
        Files.setLastModifiedTime(log, FileTime.fromMillis(MoneyLog.startOfYesterday() + 12 * 3600_000L));
        wallet();
        g.run("click 导入日志");
        // The wallet opens on today's range, which hides yesterday's rows, so this total must not
        // appear yet.
        String all = "共 " + MoneyLog.all().size() + " 笔";   // yesterday's rows are outside 今日
        assertFalse(g.screenText().contains(all));
        g.clickText("清");   // clearing the dates shows every row
        assertTrue(g.screenText().contains(all));
        g.closeScreen();
        // An empty lastBrief makes the board show the daily brief again.
        GuildConfig.get().lastBrief = "";   // the first board of a new day
        g.run("key key.daldavik.open");
        // +500 from Bob and −200 to Carl, from the two imported rows.
        assertTrue(g.screenText().contains("昨日收支：+500 / -200（2 笔）"));
    }
}

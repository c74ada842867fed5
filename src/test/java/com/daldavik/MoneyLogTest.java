/*
 * Unit-tests the static wallet ledger MoneyLog, together with PendingPay. The tests cover which
 * chat lines become entries, deduplication, /pay receipts, log import and cleanup of wrongly
 * recorded rows. Before any test, the daldavik.gameDir system property is pointed at a temporary
 * directory, so log files and stored data land there. Each test starts with MoneyLog cleared.
 * PendingPay is not cleared, so its entries persist across the tests in this class.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 钱包账本的记账规则：识别、去重、/pay 回执、日志导入、误记清理。 */
class MoneyLogTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void pointConfigAtTemp() {
        // Must be set before any MoneyLog call, since logImportSkipsWhatIsAlreadyRecorded writes
        // its latest.log under this directory.
        System.setProperty("daldavik.gameDir", gameDir.toString());
    }

    @BeforeEach
    void empty() {
        MoneyLog.clear();
    }

    /** Each line is delivered twice, as ALLOW_GAME and then GAME do. */
    private static boolean deliver(String line) {
        // The second parse of the same line must return the same result while adding no second
        // row, as the single-row counts below confirm.
        boolean first = MoneyLog.parse(line);
        assertEquals(first, MoneyLog.parse(line));
        return first;
    }

    private static String row(MoneyLog.Entry e) {
        // The amount is cast to long to drop any fraction; an empty who or item leaves a trailing
        // space.
        return (long) e.amount + " " + e.kind + " " + e.who + " " + e.item;
    }

    @Test
    void transferAndShopLinesGiveOneSignedRowEach() {
        assertTrue(deliver("从 Bob 收到了 500 云币。"));
        assertTrue(deliver("你向 Carl 转账 300 云币"));
        assertTrue(deliver("Alice 从你的商店购买了 16 个 铁锭，你获得了 320 云币"));
        assertTrue(deliver("你从 Dora 的商店购买了 2 个 钻石，花费 1,200 云币"));
        // 余额回复、玩家聊天、失败提示不记账
        assertFalse(deliver("你的余额: 1,000 云币"));
        assertFalse(deliver("[世界] Steve: 收到 500 云币"));
        assertFalse(deliver("余额不足，无法购买 16 个铁锭（需要 320 云币）"));
        List<String> rows = MoneyLog.all().stream().map(MoneyLogTest::row).toList();
        // Rows come newest first. Money received or earned from a shop sale is positive, money
        // sent or spent is negative, and the item is the word after 个.
        assertEquals(List.of("-1200 商店购买 Dora 钻石", "320 商店出售 Alice 铁锭", "-300 转账 Carl ", "500 转账 Bob "), rows);
    }

    @Test
    void payIsOneRowOnceConfirmedAndWithdrawnWhenRefused() {
        PendingPay.add(7, "task", "Bob", 500);
        // Recording the command adds a row at once; the receipt below then completes that row
        // instead of adding a second one.
        MoneyLog.recordCommand("pay Bob 500", "Me");
        assertTrue(deliver("500 云币已发送到 Bob。"));
        List<MoneyLog.Entry> all = MoneyLog.all();
        assertEquals(1, all.size());
        assertEquals("-500 转账 Bob ", row(all.get(0)));
        // The confirming chat line becomes the row's note.
        assertEquals("500 云币已发送到 Bob。", all.get(0).note);
        // The same receipt also settles the pending reward for task 7 with Bob for 500.
        assertTrue(PendingPay.all().stream().noneMatch(p -> p.taskId == 7));

        MoneyLog.recordCommand("pay Eve 100", "Me");
        assertEquals(2, MoneyLog.all().size());
        // A refusal is not itself an entry; it withdraws the row that recordCommand just added for
        // Eve, leaving 1.
        assertFalse(deliver("你无法向离线玩家付款。"));
        assertEquals(1, MoneyLog.all().size());
    }

    @Test
    void logImportSkipsWhatIsAlreadyRecorded() throws Exception {
        assertTrue(deliver("从 Finn 收到了 800 云币。"));
        // The prefix copies a game log line stamped with the current time, so import treats the
        // line as recent.
        String at = "[" + LocalTime.now().withNano(0) + "] [Render thread/INFO]: [System] [CHAT] ";
        Path logs = Files.createDirectories(gameDir.resolve("logs"));
        // The first line repeats the Finn entry already recorded; only the bank deposit is new, so
        // the first import adds 1.
        Files.writeString(logs.resolve("latest.log"), at + "从 Finn 收到了 800 云币。\n" + at + "你向领地银行存入了 300 云币\n");
        assertEquals(1, MoneyLog.importRecentLogs(7));
        // A second import finds both lines already present and adds 0.
        assertEquals(0, MoneyLog.importRecentLogs(7));
        assertEquals(2, MoneyLog.all().size());
    }

    @Test
    void misrecordCountIsWhatPurgeRemoves() {
        MoneyLog.add(-50, "手工", "午饭", "");
        MoneyLog.add(0, "其他", "", "");
        MoneyLog.add(1000, "其他", "你的余额: 1,000 云币", "");
        MoneyLog.add(640, "官方出售", "你向官方商店出售了 64 个 玉米，获得 640 云币", "");
        MoneyLog.add(640, "官方出售", "你向官方商店出售了 64 个 玉米，获得 640 云币", "");
        // The three misrecords are the zero-amount row, the balance reply stored as income, and
        // the second copy of the identical 640 sale.
        assertEquals(3, MoneyLog.countMisrecords());
        assertEquals(3, MoneyLog.purgeMisrecords());
        assertEquals(0, MoneyLog.countMisrecords());
        // What remains, newest first, is one 640 sale and the manual -50. The third argument of
        // add fills neither who nor item.
        assertEquals(List.of("640 官方出售  ", "-50 手工  "), MoneyLog.all().stream().map(MoneyLogTest::row).toList());
    }
}

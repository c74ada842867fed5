/*
 * Checks the money features in a fixed order on one shared client: the player search, tipping a
 * player, and balances parsed from replies to /bal. The setup registers Steve, Alex and Zed on the
 * backend, while the online list before each test is Alex and Bob. The third test must run last,
 * because a /bal rejected by the server switches balance queries off for the rest of the session.
 * balSlot waits out the client's /bal rate limit between queries.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Issue 8: finding players (J21), tipping a player (J22), balances from /bal replies; Steve is logged in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MoneyJobsTest {
    static Game g;

    @BeforeAll
    static void start() {
        g = Game.start(true, (dir, config) -> { config.addProperty("token", "t-Steve"); config.addProperty("playerName", Game.PLAYER); });
        for (String name : List.of(Game.PLAYER, "Alex", "Zed")) g.backend.db.playerTokens.put("t-" + name, g.user(name, "secret1", ""));
    }

    @BeforeEach
    void noScreen() { g.closeScreen(); g.run("players Alex Bob"); }

    /**
     * Counts the screen lines that end with the given suffix, such as " 在线".
     */
    static long count(String screen, String suffix) { return screen.lines().filter(l -> l.endsWith(suffix)).count(); }

    /** Economy sends at most one /bal every 2.5 s. */
    static void balSlot() { g.run("wait 2600"); }

    @Test
    @Order(1)
    void findPlayersListsOnlineAndRegisteredOnesClickWritesDoubleClickAsksTheBalance() {
        assertTrue(g.run("cmd gbwho").contains("[screen] PlayerSearchScreen"));
        // Online 3 is Alex, Bob and Steve. Registered 3 is Steve, Alex and Zed from the setup.
        String s = g.waitFor("找人 · 在线 3 / 注册 3", 5000);
        assertEquals(3, count(s, " 在线"));   // Alex, Bob, Steve from the tab list
        // Registered players who are also online are shown as 在线, so only Zed carries the 注册 tag.
        assertEquals(1, count(s, " 注册"));   // Zed is only registered
        g.run("click Zed");
        g.waitForLine("[screen] ComposeScreen", 2000);
        assertTrue(g.screenText().contains("\"Zed\""));   // the recipient
        assertTrue(g.run("press escape").contains("[screen] PlayerSearchScreen"));
        assertTrue(g.run("dclick Bob").contains("[server] /bal Bob"));
        // Gives the screen time to show the pending query without any reply arriving.
        g.run("wait 300");
        assertTrue(g.screenText().contains("正在查询 Bob 的余额…"));
        assertEquals("PlayerSearchScreen", g.screen().getClass().getSimpleName());
    }

    @Test
    @Order(2)
    void tipPaysAnOnlinePlayerAtLeast100AndTheLedgerShowsATip() {
        // Empties the online list so the first tip attempt hits the offline check.
        g.run("players");
        // A whisper from Alex opens his thread, and the tip button on that thread is addressed to
        // him.
        g.run("chat Alex 悄悄地对你说：thanks");
        g.run("key key.daldavik.chat");
        assertTrue(g.run("click 打赏").contains("[screen] TipScreen"));
        assertTrue(g.screenText().contains("打赏给 Alex"));
        g.run("click 打赏金额");
        g.run("type 50");
        g.run("click 打赏 →");
        assertTrue(g.screenText().contains("Alex 当前不在线，无法打赏/转账"));
        g.run("players Alex");
        // Even with Alex online, 50 is below the server's minimum of 100, so no /pay is sent.
        assertFalse(g.run("click 打赏 →").stream().anyMatch(l -> l.startsWith("[server]")));
        assertTrue(g.screenText().contains("服务器要求最低转账 100 云币"));
        g.run("click 50");
        // Typing 0 into the field that holds 50 makes the amount 500, as the /pay below shows.
        g.run("type 0");
        g.run("click 留言");
        g.run("type 谢谢");
        List<String> out = g.run("click 打赏 →");
        assertTrue(out.contains("[server] /pay Alex 500") && out.contains("[screen] MessagesScreen"), out.toString());
        assertTrue(g.screenText().contains("已转账 500 云币给 Alex（备注：打赏/谢谢）"));
        g.closeScreen();
        g.run("key key.daldavik.wallet");
        String s = g.screenText();
        // The wallet ledger lists the tip as its own kind, with the partner and a negative amount.
        assertTrue(s.contains(" 打赏\n") && s.contains(" Alex\n") && s.contains(" -500\n"), s);
    }

    @Test
    @Order(3)   // last: a rejected /bal turns the queries off for the session
    void balancesShowInPlayerSearchTheWalletAndTheRewardCheckUntilTheServerRejectsBal() {
        g.run("cmd gbwho");
        balSlot();
        assertTrue(g.run("dclick Alex").contains("[server] /bal Alex"));
        // A reply naming another player is stored against that player's row in the search screen.
        g.run("chat Alex 的余额：8,000 云币");   // another player's balance: shown in Alex's row
        assertTrue(g.screenText().contains("余额 8,000"));
        balSlot();
        assertTrue(g.run("dclick Zed").contains("[server] /bal Zed"));
        // A reply with no name is attributed to the /bal still waiting for an answer, here the one
        // for Zed.
        g.run("chat $6,500");   // a bare reply to /bal Zed
        assertTrue(g.screenText().contains("余额 6,500"));
        g.closeScreen();
        balSlot();   // and within 5 s of that query, our own
        assertTrue(g.run("key key.daldavik.wallet").contains("[server] /bal"));
        g.run("chat 你的余额：12,345 云币");
        g.run("chat [世界] <Alice> 收钻石，100 云币一个");   // a currency word outside a /bal reply is no balance
        assertTrue(g.screenText().contains("当前云币 12,345"));
        g.closeScreen();

        g.run("key key.daldavik.open");
        g.waitFor("共 2 个任务", 5000);   // the board has its tags (categories)
        g.run("click 发布任务");
        g.run("click 分类");   // 招工类
        // Fills the form fields by their placeholder text; a reward of 20000 is more than the
        // 12,345 balance just learned.
        for (String[] f : new String[][] {{"联系 QQ", "10001"}, {"任务名称", "挖矿"}, {"奖励（如 1000 云币）", "20000"}, {"如：挖矿工", "矿工"}}) {
            g.run("click " + f[0]);
            g.run("type " + f[1]);
        }
        g.run("click 提交");
        // The form compares the reward with the last known balance before submitting, and refuses
        // because 20,000 > 12,345.
        assertTrue(g.screenText().contains("云币不足：奖励 20,000，当前余额 12,345"));
        g.closeScreen();

        // The server's unknown-command reply to bal is what disables the queries.
        g.run("chat 未知或不完整的命令，错误见下方：bal<--[此处]");
        assertTrue(String.join("\n", g.run("hud")).contains("服务器不支持 /bal 查询，已自动关闭余额查询"));
        balSlot();
        // After a full rate-limit slot, opening the wallet still sends no /bal, showing the
        // switch-off holds for the session.
        assertFalse(g.run("key key.daldavik.wallet").contains("[server] /bal"));
    }
}

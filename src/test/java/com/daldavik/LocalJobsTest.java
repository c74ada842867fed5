/*
 * Checks the mod's local work in a fixed order on one game with a backend whose config names a
 * different previous server. The order matters. Test 1 reads the warning that start-up left on the
 * HUD. Test 3 relies on test 2 having switched the voice master off. Test 99 quits the game, so it
 * must run last. Helpers read the saved config from disk and find drawn texts by the y in their
 * "[text] x,y …" lines. The corrupt-config test runs a second JVM of its own.
 */
package com.daldavik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Issue 8: official-shop limits and /gbtip, the settings screens, and start-up / shut-down housekeeping. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalJobsTest {
    /**
     * A fixed address that differs from the backend's, used as the remembered last server and in
     * the broken config.
     */
    static final String OLD_URL = "http://127.0.0.1:1";
    static Game g;

    /** The config names another server as the last one used. */
    @BeforeAll
    static void start() { g = Game.start(true, (d, c) -> c.addProperty("lastBaseUrl", OLD_URL)); }

    /**
     * Each test starts with no screen open.
     */
    @BeforeEach
    void noScreen() { g.closeScreen(); }

    /**
     * Reads the file on disk, so the asserts check what was saved, not only what is in memory.
     */
    static JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(g.dir.resolve("config/daldavik.json"))).getAsJsonObject();
    }

    /**
     * For "[text] 120,48 设置" the second field is "120,48", giving 48.
     */
    static int y(String line) { return Integer.parseInt(line.split(" ")[1].split(",")[1]); }

    /** Clicks the settings chip with this value in the row with this label (several rows have 开/关). */
    static void chip(String row, String value) {
        List<String> lines = g.screenText().lines().filter(l -> l.startsWith("[text]")).toList();
        int rowY = y(lines.stream().filter(l -> l.contains(row)).findFirst().orElseThrow());
        // Takes the nearest text below the label that ends with the value: with the label at y 60
        // and "关" at 72 and 110, this picks 72.
        String c = lines.stream().filter(l -> l.endsWith(" " + value) && y(l) > rowY).min(Comparator.comparingInt(LocalJobsTest::y)).orElseThrow();
        String[] xy = c.split(" ")[1].split(",");
        // A small offset inside the chip's drawn text, so the click lands on the chip.
        g.run("clickat " + (Integer.parseInt(xy[0]) + 2) + " " + (Integer.parseInt(xy[1]) + 2));
    }

    static int colorOf(String text) {
        // Renders the open screen into a fresh drawing context and reads the colour recorded for
        // the first matching text.
        class_332 d = new class_332();
        g.screen().method_25394(d, 0, 0, 0);
        return d.texts.stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow().color();
    }

    /** Ticks until the screen shows the text; returns everything printed meanwhile (Game.waitFor keeps that to itself). */
    static String tickUntil(String text) {
        StringBuilder seen = new StringBuilder();
        // Gives up after 8 s. It keeps the screen text and every line printed by each 20 ms wait,
        // so sounds and server commands are not lost.
        for (long end = System.currentTimeMillis() + 8000; !seen.toString().contains(text); ) {
            assertTrue(System.currentTimeMillis() < end, "never showed " + text);
            seen.append(g.screenText()).append('\n').append(String.join("\n", g.run("wait 20"))).append('\n');
        }
        return seen.toString();
    }

    @Test
    @Order(1)
    void startUpWarnsOnTheHudThatTheServerAddressChanged() throws Exception {
        String url = g.backend.baseUrl();
        // The HUD line names both the old and the current address.
        assertTrue(g.run("hud").stream().anyMatch(l -> l.endsWith("服务器地址已从 " + OLD_URL + " 改为 " + url + "，旧账本可能不属于当前服务器")));
        // After the warning, the config records the current server as the last one used.
        assertEquals(url, config().get("lastBaseUrl").getAsString());
    }

    @Test
    @Order(2)
    void settingsChipsAreSavedAndApplied() throws Exception {
        g.run("key key.daldavik.settings");
        // The dark theme's colour, taken before the switch, so the change can be seen.
        int dark = colorOf("设置");
        chip("外观主题", "浅色");
        assertTrue(colorOf("设置") != dark);
        chip("界面透明度", "60%");
        chip("新任务提示音", "关");
        chip("语音提示总开关", "关");
        chip("UI 边界自检", "开");
        assertTrue(g.screenText().contains("已开启 UI 边界（洋红框）"));
        chip("余额自动查询", "关");
        chip("界面比例", "125%");
        assertTrue(g.screenText().contains("界面比例（当前 125%）"));
        // Every chip clicked above must have been written to the config file.
        JsonObject c = config();
        assertEquals("light", c.get("theme").getAsString());
        assertEquals(60, c.get("uiOpacity").getAsInt());
        assertFalse(c.get("newTaskSound").getAsBoolean());
        assertFalse(c.get("voiceAlert").getAsBoolean());
        assertTrue(c.get("uiBounds").getAsBoolean());
        assertFalse(c.get("balQuery").getAsBoolean());
        assertEquals(1.25, c.get("uiScale").getAsDouble(), 1e-6);
        g.run("click 语音设置");
        assertTrue(g.screenText().contains("私聊提示音（总开关已关）"));
        // no /bal on opening the board; a new task on the board plays no ping
        g.closeScreen();
        // The lines printed on opening the board are kept too, since a /bal would show there.
        String seen = String.join("\n", g.run("key key.daldavik.open")) + "\n" + tickUntil("共 2 个任务");
        // Takes the same lock on db that Game.user takes.
        synchronized (g.backend.db) {
            // A copy of the first task with id 3 becomes a third task, so the board must notice a
            // new one.
            JsonObject t = g.backend.db.tasks.get(0).deepCopy();
            t.addProperty("id", 3);
            g.backend.db.tasks.add(t);
        }
        seen += tickUntil("共 3 个任务");
        // Neither the opening nor the new task may print a sound or a /bal.
        assertFalse(seen.contains("[sound]") || seen.contains("[server] /bal"), seen);
        g.closeScreen();
        g.run("key key.daldavik.settings");
        chip("界面比例", "80%");   // back to the default size for the screens below
    }

    @Test
    @Order(3)
    void voiceSettingsFlipsItsFiveSwitches() throws Exception {
        g.run("key key.daldavik.settings");
        assertTrue(g.run("click 语音设置").contains("[screen] VoiceSettingsScreen"));
        // One click on each row flips it.
        for (String row : new String[] {"语音提示总开关", "私聊提示音", "好友申请提示音", "新任务提示音", "@ 提及提示音"}) g.run("click " + row);
        JsonObject c = config();
        assertTrue(c.get("voiceAlert").getAsBoolean());   // turned off by the settings test above
        // The other four were on, so one click each turns them off.
        for (String k : new String[] {"voiceWhisper", "voiceFriend", "voiceTask", "voiceMention"}) assertFalse(c.get(k).getAsBoolean(), k);
        assertTrue(g.run("click ← 返回").contains("[screen] SettingsScreen"));
    }

    @Test
    @Order(4)
    void officialShopLimitsShowInWalletStatsAndGbtipDumpsTheTooltips() throws Exception {   // the ledger is still empty
        // Items are split by ";" and lines by "|"; the first line is the name. Both colon forms
        // appear. Iron has a price but no limit, and dirt has no price.
        g.run("container 大豆|出售: 1,234.5 云币|玩家出售限制: 3/64; 玉米|出售：10|玩家出售限制：64/64; 铁锭|出售: 7; 泥土|普通方块");
        g.run("wait 450");   // the first scan runs 400 ms after the container opens
        List<String> out = g.run("cmd gbtip");
        assertTrue(out.contains("[chat] §7[tip] §f物品名: 大豆 | 大豆 | 出售: 1,234.5 云币 | 玩家出售限制: 3/64"), String.join("\n", out));
        // Three of the four items produce a tip line; dirt has no sell line.
        assertTrue(out.contains("[chat] §a已输出 3 条；日志 logs/latest.log 搜 GBTIP"), String.join("\n", out));
        assertTrue(Files.readString(g.dir.resolve("logs/latest.log")).contains("[GBTIP] 物品名: 铁锭 | 铁锭 | 出售: 7"));
        g.closeScreen();
        // With no container open, /gbtip only answers with a hint.
        assertTrue(g.run("cmd gbtip").contains("[chat] §c先打开商店界面，把鼠标停在物品上再敲 /gbtip"));
        g.run("key key.daldavik.wallet");
        g.run("click 统计");
        String s = g.screenText();
        // Only items with a limit line show; 1,234.5 is shown with two decimals, while 10 stays
        // 10.
        assertTrue(s.contains("官方额度") && s.contains("大豆   出售 1,234.50") && s.contains(" 3/64")
                && s.contains("玉米   出售 10") && s.contains(" 64/64") && !s.contains("铁锭   出售"), s);
    }

    @Test
    @Order(5)
    void selfTestChecksTheClientAndProbesTheBackend() {
        g.run("key key.daldavik.settings");
        assertTrue(g.run("click 自检测试").contains("[screen] SelfTestScreen"));
        // Splitting with limit -1 gives one more part than there are matches, so 3 means exactly
        // two OK rows.
        g.waitFor(() -> g.screenText().split("OK · ", -1).length == 3, 5000);   // 任务 and 公告 answered
        String s = g.screenText();
        assertTrue(s.contains("配置读取") && s.contains("配置目录可写") && s.contains("未登录（可浏览）"), s);
        assertFalse(s.contains("我的资料接口"));   // only probed when signed in
    }

    @Test
    @Order(6)
    void openWebsiteOpensTheConfiguredServerAndImportReadsEarlierLogs() throws Exception {
        g.run("key key.daldavik.settings");
        assertTrue(g.run("click 打开网站").contains("[open] " + g.backend.baseUrl()));
        // A line in the game log's own format, stamped a minute ago, so the import can read it as
        // a past chat.
        String at = "[" + LocalTime.now().minusMinutes(1).withNano(0) + "] [Render thread/INFO]: [System] [CHAT] ";
        Files.writeString(g.dir.resolve("logs/earlier.log"), at + "从 Finn 收到了 800 云币。\n");
        g.run("click 导入账本");
        g.waitFor("已导入 1 条账单", 2000);
        g.closeScreen();
        g.run("key key.daldavik.wallet");
        String s = g.screenText();
        // The one imported entry shows its payer and amount.
        assertTrue(s.contains("共 1 笔") && s.contains(" Finn\n") && s.contains(" +800\n"), s);
    }

    /** A game of its own (a second JVM): its defaults name 203.0.113.10, so requests would go to a local proxy that must see none. */
    @Test
    @Order(7)
    void corruptConfigIsBackedUpAndDefaultsAreUsed() throws Exception {
        // A fresh temp dir that holds a config folder; getParent gives back the game dir.
        Path dir = Files.createDirectories(Files.createTempDirectory("daldavik-bad").resolve("config")).getParent();
        // Cut off after "uiScale", so the JSON cannot be parsed.
        String bad = "{\"baseUrl\": \"" + OLD_URL + "\", \"uiScale\": ";
        Files.writeString(dir.resolve("config/daldavik.json"), bad);
        // The child JVM sends HTTP through this listener, so any request to the default address
        // would connect here.
        try (ServerSocket proxy = new ServerSocket(0)) {
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxy.getLocalPort(),
                    "-cp", System.getProperty("java.class.path"), "host.GameHost", dir.toString()).redirectErrorStream(true).start();
            // Closing stdin after hud and quit lets the child finish.
            try (OutputStream in = p.getOutputStream()) { in.write("hud\nquit\n".getBytes(UTF_8)); }
            String out = new String(p.getInputStream().readAllBytes(), UTF_8);
            // The exit code must be 0; the output is shown if it is not.
            assertEquals(0, p.waitFor(), out);
            assertTrue(out.contains("已加载，服务器地址：" + GuildConfig.DEFAULT_URL), out);
            proxy.setSoTimeout(200);
            // No connection within 200 ms shows the child sent no request.
            assertThrows(SocketTimeoutException.class, proxy::accept);
        }
        try (var files = Files.list(dir.resolve("config"))) {
            // The broken file is kept under a name starting with daldavik.json.bad-, with its text
            // unchanged.
            Path backup = files.filter(f -> f.getFileName().toString().startsWith("daldavik.json.bad-")).findFirst().orElseThrow();
            assertEquals(bad, Files.readString(backup));
        }
        JsonObject saved = JsonParser.parseString(Files.readString(dir.resolve("config/daldavik.json"))).getAsJsonObject();
        assertEquals(GuildConfig.DEFAULT_URL, saved.get("baseUrl").getAsString());
        // The defaults were written back, with a UI scale of 0.8.
        assertEquals(0.8, saved.get("uiScale").getAsDouble(), 1e-6);
    }

    @Test
    @Order(99)
    void quittingFlushesTheLocalStores() throws Exception {
        // the first line of each store is written at once, the next one within 800 ms waits for Store's 1.2 s debounce
        for (String line : new String[] {"从 Bob 收到了 500 云币。", "Alex 悄悄地对你说: 早", "从 Carl 收到了 300 云币。", "Alex 悄悄地对你说: 晚上见"})
            g.run("chat " + line);
        // Quitting must write the lines still waiting for the debounce.
        g.run("quit");
        // The second line of each store is on disk only if quitting flushed it.
        assertTrue(Files.readString(g.dir.resolve("config/daldavik-money.json")).contains("从 Carl 收到了 300 云币。"));
        assertTrue(Files.readString(g.dir.resolve("config/daldavik-messages.json")).contains("晚上见"));
    }
}

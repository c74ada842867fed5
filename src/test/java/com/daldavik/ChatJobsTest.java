/*
 * Feeds chat lines to the game with no backend. It checks how the client sorts them into channels,
 * whispers and the ignore list, through the chat screen, the HUD, outgoing server commands and the
 * JSON files under config. The config starts with Steve's name, voice mentions off and Mallory on
 * the ignore list. The tests run in @Order and build on each other: the channel test comes before
 * any conversation exists, the whisper test needs the alert not yet played, and later tests reuse
 * earlier conversations and feed lines. file and lastWhisperAlert read that saved and in-memory
 * state.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Issue 8: the jobs on game chat — whispers (J17), the channel feed (J18), blocking players (J20); no backend. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatJobsTest {
    static Game g;

    @BeforeAll
    static void start() {
        g = Game.start(false, (dir, config) -> {
            config.addProperty("playerName", Game.PLAYER);   // remembered from an earlier login
            config.addProperty("voiceMention", false);   // a mention would share the whisper alert's cool-down
            Game.write(dir.resolve("config/daldavik-ignores.json"), "[{\"name\":\"Mallory\",\"chat\":false}]");
        });
    }

    @BeforeEach
    void noScreen() { g.closeScreen(); g.run("players"); }

    static String file(String name) {
        try {
            Path p = g.dir.resolve("config/" + name);
            // A missing file reads as an empty string, so contains checks return false instead of
            // throwing.
            return Files.exists(p) ? Files.readString(p) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** When VoiceAlert last played the whisper sound (there is no audio device here, so the call itself is what shows). */
    static long lastWhisperAlert() throws ReflectiveOperationException {
        // The field is static, so it is read with a null target; 0 means the sound has never
        // played.
        Field f = VoiceAlert.class.getDeclaredField("lastWhisper");
        f.setAccessible(true);
        return f.getLong(null);
    }

    @Test
    @Order(1)   // before any private conversation exists
    void channelFeedSortsLinesSendsInChannelsAndActsFromTheMenu() {
        g.run("players Alex");
        g.run("chat [G] Alex: meet at 100 64 -200 bring 350");
        g.run("chat [交易] [VIP] Bob: selling diamonds");
        g.run("chat 国家 Alpha | Carl > nation news");
        g.run("chat 菜市场 | 成员 Dan: land hello Steve");
        // Dan's land-chat line mentions Steve, which raises the HUD mention notice.
        assertTrue(String.join("\n", g.run("hud")).contains("有人在「领地」提到了你"));
        g.run("chat 系统公告 » restart soon");
        g.run("chat some plain server line");
        g.run("chat 你已加入 北港");
        g.run("chat 你已加入 南湾");
        g.run("chat 你已离开 南湾");
        assertTrue(String.join("\n", g.run("hud")).contains("已离开「南湾」，聊天频道已更新"));
        g.run("chat Jack 加入了游戏");   // the game's own join line names no place
        g.run("key key.daldavik.chat");
        // Each row holds a chip, a line that only that chip's tab should show, and its send
        // command; null means the test sends nothing there.
        String[][] chips = {{"世界", "meet at 100 64 -200", "global"}, {"交易", "selling diamonds", "tc"},
                {"领地", "land hello Steve", "land chat"}, {"国家", "nation news", "nations chat"},
                {"其它", "some plain server line", null}, {"系统", "restart soon", null}};
        for (String[] c : chips) {
            g.run("click " + c[0]);
            String s = g.screenText();
            // o == c compares row references, so it is true only for the tab's own row; every
            // other channel's line must be absent.
            for (String[] o : chips) assertEquals(o == c, s.contains(o[1]), c[0] + " shows " + o[1]);
            if (c[2] == null) continue;
            g.run("click 输入消息");
            g.run("type to " + c[0]);
            // Sending inside a channel adds that channel's command; for example, typing "to 交易" on
            // 交易 sends "/tc to 交易".
            assertTrue(g.run("press enter").contains("[server] /" + c[2] + " to " + c[0]), c[0]);
        }
        g.run("click 领地");
        String land = g.screenText();
        for (String place : List.of("北港", "菜市场", "南湾", "游戏"))   // place chips: joined, seen in the feed, left, none
            assertEquals(List.of("北港", "菜市场").contains(place), land.lines().anyMatch(l -> l.endsWith(" " + place)), place);

        g.run("click 世界");
        // The expected output for each item on the menu of Alex's line; 复制数字 copies the first
        // number, 100.
        String[][] menu = {{"复制坐标", "[clipboard] 100 64 -200"}, {"复制数字", "[clipboard] 100"},
                {"复制消息", "[clipboard] meet at 100 64 -200 bring 350"}, {"私聊此玩家", "[screen] ComposeScreen"},
                {"打赏此玩家", "[screen] TipScreen"}, {"加好友/取消", "[server] /msg Alex [GBF]REQ"}};
        for (String[] m : menu) {
            g.run("rclick meet at");
            assertTrue(g.run("click " + m[0]).stream().anyMatch(l -> l.startsWith(m[1])), m[0]);
            // Items that open a screen must name Alex, and escape returns to the feed for the next
            // right-click.
            if (m[1].startsWith("[screen]")) {
                assertTrue(g.screenText().contains("Alex"), m[0]);
                g.run("press escape");
            }
        }
        g.run("rclick meet at");
        g.run("click 删除此条");
        assertFalse(g.screenText().contains("meet at"));
        // Deleting the line must reach the saved feed, and the saved places still keep 北港.
        g.waitFor(() -> !file("daldavik-chatfeed.json").contains("meet at") && file("daldavik-places.json").contains("北港"), 5000);
    }

    @Test
    @Order(2)   // no whisper alert before this one
    void whispersInEveryFormAreStoredCountedShownAndAlerted() throws Exception {
        assertEquals(0, lastWhisperAlert());
        g.run("chat Alex 悄悄地对你说：hi Steve");
        assertTrue(lastWhisperAlert() > 0);
        g.run("chat Bob whispers to you: hello there");
        // Three whisper formats from three senders, all counted as whispers.
        g.run("chat [私聊] Carl → Steve: yo");
        g.run("chat Mallory 悄悄地对你说：buy my stuff");   // on the ignore list
        assertTrue(g.run("send msg Alex back at you").contains("[server] /msg Alex back at you"));
        g.run("key key.daldavik.open");
        // Alex, Bob and Carl are unread; Mallory is ignored and Steve's own message is not
        // counted.
        assertTrue(g.screenText().contains("私聊 3"));   // the board's PM pill counts the unread ones
        g.closeScreen();
        g.run("key key.daldavik.chat");
        String s = g.screenText();
        for (String t : List.of("Alex", "hi Steve", "back at you", "Bob", "hello there", "Carl", "yo")) assertTrue(s.contains(t), t);
        assertFalse(s.contains("Mallory") || s.contains("buy my stuff"));
        g.waitFor(() -> file("daldavik-messages.json").contains("back at you"), 5000);
        assertFalse(file("daldavik-messages.json").contains("Mallory"));
        assertFalse(file("daldavik-chatfeed.json").contains("hi Steve"));   // whispers stay out of the public feed
        g.closeScreen();
        g.run("key key.daldavik.open");
        assertFalse(g.screenText().contains("私聊 3"));   // opening the messages read them all
    }

    @Test
    @Order(3)
    void blockingAPlayerSendsIgnoreCommandsAndKeepsTheList() {
        g.run("chat Eve 悄悄地对你说：first");
        g.run("key key.daldavik.chat");   // Eve's conversation is the newest, so it is open
        assertTrue(g.run("click 屏私聊").contains("[server] /ignore Eve"));
        assertTrue(g.run("click 屏公屏").contains("[server] /chatignore Eve"));
        assertTrue(g.screenText().contains("已屏公"));
        // Two entries for Eve, first the whisper block (chat false) and then the public-chat block
        // (chat true), right next to each other.
        g.waitFor(() -> file("daldavik-ignores.json").replaceAll("\\s", "").contains("{\"name\":\"Eve\",\"chat\":false},{\"name\":\"Eve\",\"chat\":true}"), 5000);
        g.run("chat Eve 悄悄地对你说：second");
        // Eve's second whisper is blocked and is never shown.
        assertFalse(g.screenText().contains("second"));
        // Both unblocks send /unignore: first from the button for public chat, then from the
        // conversation menu for whispers.
        assertTrue(g.run("click 已屏公").contains("[server] /unignore Eve"));
        g.run("rclick first");   // the conversation's menu
        assertTrue(g.run("click 屏蔽私聊").contains("[server] /unignore Eve"));
        g.waitFor(() -> !file("daldavik-ignores.json").contains("Eve"), 5000);
        // Removing Eve leaves the entry Mallory started with.
        assertTrue(file("daldavik-ignores.json").contains("Mallory"));
    }

    @Test
    @Order(4)
    void theFeedScrollsToItsOldestLineFiltersAndDrawsItsMenuOnTop() {
        // Ten lines long enough to wrap, each ending in tail and its number, give the scroll and
        // right-click steps a unique anchor.
        for (int i = 1; i <= 10; i++) g.run("chat [G] Alex: world line " + i + " is long enough to wrap across a couple of lines in the feed tail" + i);
        g.run("chat [G] Bob: hello Steve come here");
        g.run("key key.daldavik.chat");
        g.run("click 世界");
        // Scrolling far up must reach the oldest line.
        g.run("scroll tail9 -50");
        assertTrue(g.screenText().contains("world line 1 is"));
        g.run("rclick tail2");
        String s = g.screenText();
        assertTrue(s.indexOf("复制消息") > s.lastIndexOf("world line"), s);   // the menu over the feed
        g.clickNthText("私聊", 1);   // back on the conversations, a right-click opens the conversation's menu
        g.run("rclick Alex");
        assertTrue(g.screenText().contains("屏蔽私聊"));
        g.run("click 世界");
        // @我 keeps only lines that mention Steve.
        g.run("click @我");
        s = g.screenText();
        assertTrue(s.contains("hello Steve come here") && !s.contains("world line"), s);
        // Turning @我 off first means the search starts from the whole world feed.
        g.run("click @我");
        g.run("click 搜索名字");
        g.run("type tail3");
        s = g.screenText();
        assertTrue(s.contains("world line 3 is") && !s.contains("world line 4 is") && !s.contains("hello Steve"), s);
    }
}

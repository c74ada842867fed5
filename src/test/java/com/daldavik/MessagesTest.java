/*
 * Checks private messaging between Steve's client and Alex. When the recipient is online, a
 * message goes to the game server as /msg. When the recipient is offline, it is stored through the
 * backend's /api/pm endpoints and pulled from there on a timer. The setup registers tokens t-Steve
 * and t-Alex, so call() can act as Alex over HTTP while the client acts as Steve. noScreen empties
 * the online list before each test, which makes Alex offline unless a test brings him online.
 * Import reads whispers from game logs, and export writes the threads to a text file.
 */
package com.daldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 7, J17: private messages — /msg to online players, offline ones through /api/pm, import and export. */
class MessagesTest {
    static Game g;

    @BeforeAll
    static void start() {
        g = Game.start(true, (dir, config) -> { config.addProperty("token", "t-Steve"); config.addProperty("playerName", Game.PLAYER); });
        for (String name : List.of(Game.PLAYER, "Alex")) g.backend.db.playerTokens.put("t-" + name, g.user(name, "secret1", ""));
    }

    /** A plain HTTP call to the backend as another player (their own client is not in this JVM). */
    static JsonObject call(Game g, String method, String path, String as, String json) throws Exception {
        // The bearer token is "t-" plus the player name, the same scheme used by the tokens put
        // into playerTokens in the setup.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(g.backend.baseUrl() + path)).header("Authorization", "Bearer t-" + as);
        // A null json sends the request with no body, as the GET pulls need.
        b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        // Expects the response body to be a JSON object; any other body makes the parse or
        // getAsJsonObject throw.
        return JsonParser.parseString(HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    @BeforeEach
    void noScreen() { g.closeScreen(); g.run("players"); }

    /** Opens the messages screen on the conversation with Alex and sends a line from its input. */
    static List<String> sendFromThread(String text) {
        // An incoming whisper line creates Alex's thread, so the click on Alex below has a
        // conversation to select.
        g.run("chat Alex 悄悄地对你说: hi Steve");
        assertTrue(g.run("key key.daldavik.chat").contains("[screen] MessagesScreen"));
        g.run("click Alex");
        g.run("click 输入消息");
        g.run("type " + text);
        return g.run("press enter");
    }

    @Test
    void toAnOnlinePlayerTheModSendsMsgToTheGameServer() {
        // With Alex online, both the gbpm compose screen and the thread's input send /msg straight
        // to the game server.
        g.run("players Alex");
        g.run("cmd gbpm Alex");
        g.run("type hello there");
        assertTrue(g.run("press enter").contains("[server] /msg Alex hello there"));
        g.closeScreen();
        assertTrue(sendFromThread("and more").contains("[server] /msg Alex and more"));
        String s = g.screenText();
        assertTrue(s.contains("hello there") && s.contains("and more") && s.contains("hi Steve"), s);
        // Messages delivered by /msg never reach the backend's stored pms.
        assertTrue(g.backend.db.pms.stream().noneMatch(m -> m.get("text").getAsString().equals("and more")));
    }

    @Test
    void toAnOfflinePlayerItGoesThroughTheServerAndTheirRepliesArePulledIntoTheThread() throws Exception {
        // Alex is offline, so nothing goes to the game server; the message is queued on the
        // backend instead.
        assertFalse(sendFromThread("see you later").stream().anyMatch(l -> l.startsWith("[server]")));
        assertTrue(g.screenText().contains("Alex 不在线，消息已暂存"));
        g.waitFor(() -> g.backend.db.pms.stream().anyMatch(m -> m.get("text").getAsString().equals("see you later")), 5000);
        String alexGets = call(g, "GET", "/api/pm/pull", "Alex", null).toString();   // what Alex's client pulls
        assertTrue(alexGets.contains("{\"from\":\"Steve\",\"text\":\"see you later\""), alexGets);
        call(g, "POST", "/api/pm/send", "Alex", "{\"to\":\"Steve\",\"text\":\"在吗 #1\"}");
        // The client pulls every 60 ticks, so the test allows up to 10 s for the reply to appear
        // in the thread.
        String s = g.waitFor("在吗 #1", 10000);   // this client's pull every 60 ticks
        assertTrue(s.contains("收到 1 条离线私聊"), s);
    }

    @Test
    void aPulledMessageIsNotDeliveredTwice() throws Exception {
        sendFromThread("ping");
        call(g, "POST", "/api/pm/send", "Alex", "{\"to\":\"Steve\",\"text\":\"only once\"}");
        g.waitFor("only once", 10000);
        // 130 ticks cover more than two 60-tick pull intervals, which gives a second delivery
        // every chance to happen.
        g.run("tick 130");   // two more pulls of this client
        // Pulling as Steve directly then returns an empty list, because the client's own pull
        // already took the message off the queue.
        assertEquals(0, call(g, "GET", "/api/pm/pull", Game.PLAYER, null).getAsJsonArray("messages").size());
    }

    @Test
    void aLongThreadShowsItsLastLineAtTheEndAndAFoldedDayHidesAllItsMessages() {
        // Twelve long lines from Gina make her thread the newest and tall enough to need
        // scrolling; each line ends in a unique endN marker.
        for (int i = 1; i <= 12; i++) g.run("chat Gina 悄悄地对你说: note " + i + " is a rather long line of text that wraps over several lines in the bubble end" + i);
        g.run("key key.daldavik.chat");   // Gina's thread is the newest, so it opens, at its end
        assertTrue(g.screenText().contains(" end1\n"));
        g.run("scroll end2 -5");
        assertTrue(g.screenText().contains(" end1\n"));
        g.run("scroll end2 50");
        g.clickText("▾ 今天");
        String s = g.screenText();
        // The regex matches whole lines ending in endN, so none of the twelve bubbles may still be
        // drawn under the folded day.
        assertTrue(s.contains("▸ 今天（已折叠）") && s.lines().noneMatch(l -> l.matches(".* end\\d+")), s);
    }

    @Test
    void importReadsWhispersFromTheGameLogs() throws Exception {
        Path log = g.dir.resolve("logs/2025-05-01-1.log");
        // Holds an incoming whisper, an outgoing whisper and a world chat line; only the two
        // whispers are imported.
        Files.write(log, List.of(
                "[09:15:02] [Render thread/INFO]: [CHAT] Bob 悄悄地对你说: 记得带钻石",
                "[09:16:10] [Render thread/INFO]: [CHAT] 你悄悄地对 Bob 说: 好的",
                "[09:17:00] [Render thread/INFO]: [CHAT] [世界] Carol: 大家好"));
        Files.setLastModifiedTime(log, FileTime.fromMillis(System.currentTimeMillis() - 86_400_000L));   // lines dated yesterday
        g.run("chat Bob 悄悄地对你说: 到了吗");   // today's, newer than the imported ones
        g.run("key key.daldavik.chat");
        g.run("click 导入");
        assertTrue(g.screenText().contains("已从日志导入"));
        g.run("click Bob");
        String s = g.screenText();
        assertTrue(s.contains("记得带钻石") && s.contains("好的") && !s.contains("Carol"), s);
        assertTrue(s.indexOf("到了吗") < s.indexOf("好的"), s);   // still Bob's latest, listed first
    }

    @Test
    void exportWritesTheExportFile() throws Exception {
        sendFromThread("for the record");
        g.run("click ↓ 导出");
        assertTrue(g.screenText().contains("已导出"));
        // Export writes into the game directory's config folder.
        Path out = g.dir.resolve("config/daldavik-chat-export.txt");
        List<String> lines = Files.readAllLines(out);
        // Each exported row ends with a direction word (发出 or 收到), the partner and the text.
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("发出  Alex  for the record")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("收到  Alex  hi Steve")), lines.toString());
    }
}

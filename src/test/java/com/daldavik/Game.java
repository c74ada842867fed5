package com.daldavik;

import backend.Server;
import com.google.gson.JsonObject;
import host.GameHost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Test harness: the console host ({@link GameHost}) in this JVM with the player {@link #PLAYER} in a world, a fresh
 * temp game dir and the mod from the test classpath ({@code onInitializeClient} as Fabric calls it). Start it once
 * per test class (e.g. in {@code @BeforeAll}): the mod keeps static state, and each test class runs in its own JVM.
 * <ul>
 * <li>{@link #offline()}: baseUrl is a closed local port; {@link #withBackend(String...)}: a {@code backend.Server}
 *     on a free port (admin "admin"/"secret", plus extra Server arguments such as "--mod-version", "1.7.0");
 *     {@link #start} also runs {@code before(gameDir, config)} first, to put files in the game dir or change
 *     {@code config/daldavik.json} (baseUrl already set) before the mod reads it.</li>
 * <li>{@link #run(String)}: one console line of the host (key, cmd, chat, overlay, send, players, click, rclick,
 *     dclick, clickat, scroll, type, press, container, screen, hud, size, tick, wait, quit), then one tick; returns
 *     the printed lines: "[screen] BoardScreen", "[chat] …", "[server] /msg Alex hi", "[view] …", "[text] x,y …",
 *     "[field] x,y \"…\" focused", "[hud] x,y …", "[host] …" (host messages: not on screen, no screen open, …).
 *     No tick runs before the first run.</li>
 * <li>{@link #screenText()}: the {@code screen} command's output joined with newlines.</li>
 * <li>{@link #waitFor}: ticks (20 ms apart) until a condition, a text in {@link #screenText()} or a printed line
 *     holds (HTTP replies reach screens through ClientQueue on ticks); fails with AssertionError after the timeout.</li>
 * <li>Shared steps: {@link #clickText}, {@link #clickField}, {@link #fillField}, {@link #user}, {@link #login}, {@link #write}.</li>
 * </ul>
 */
public final class Game {
    public static final String PLAYER = "Steve";

    public final GameHost host;
    /** The replacement backend, or null when offline. */
    public final Server backend;
    public final Path dir;
    /** Lines printed by the last run and everything run since through screenText and waits. */
    private final List<String> recent = new ArrayList<>();

    private Game(GameHost host, Server backend, Path dir) {
        this.host = host;
        this.backend = backend;
        this.dir = dir;
    }

    public static Game offline() { return start(false, (d, c) -> {}); }

    public static Game withBackend(String... backendArgs) { return start(true, (d, c) -> {}, backendArgs); }

    public static Game start(boolean withBackend, BiConsumer<Path, JsonObject> before, String... backendArgs) {
        try {
            Path dir = Files.createTempDirectory("daldavik-game");
            Server server = null;
            String url;
            if (withBackend) {
                List<String> args = new ArrayList<>(List.of("--port", "0", "--admin", "admin", "--admin-pass", "secret"));
                args.addAll(List.of(backendArgs));
                server = new Server(Server.Settings.parse(args.toArray(String[]::new)));
                url = server.baseUrl();
            } else {
                try (ServerSocket s = new ServerSocket(0)) { url = "http://127.0.0.1:" + s.getLocalPort(); }
            }
            JsonObject config = new JsonObject();
            config.addProperty("baseUrl", url);
            before.accept(dir, config);
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/daldavik.json"), config.toString(), StandardCharsets.UTF_8);
            return new Game(GameHost.start(dir, PLAYER, true), server, dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the game again on this game dir and backend, as the next launch does (the mod's statics stay in this JVM). */
    public Game restart() {
        try {
            return new Game(GameHost.start(dir, PLAYER, true), backend, dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs one host console line and one tick; returns the lines printed meanwhile. */
    public List<String> run(String line) {
        List<String> out = host.run(line);
        recent.clear();
        recent.addAll(out);
        return out;
    }

    /** The output of the host's {@code screen} command (renders the current screen), one line each. */
    public String screenText() {
        List<String> out = host.run("screen");
        recent.addAll(out);
        return String.join("\n", out);
    }

    public class_437 screen() { return class_310.method_1551().field_1755; }

    /** Closes whatever screen is open (as setting no screen does in the game). */
    public void closeScreen() {
        class_310.method_1551().method_1507(null);
        recent.addAll(host.drain());
    }

    /** Ticks until the condition holds. */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out after " + timeoutMs + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            recent.addAll(host.run("tick"));
        }
    }

    /** Ticks until the rendered screen shows the text; returns the screen text. */
    public String waitFor(String text, long timeoutMs) {
        String[] last = {""};
        try {
            waitFor(() -> (last[0] = screenText()).contains(text), timeoutMs);
        } catch (AssertionError e) {
            throw new AssertionError("Screen never showed \"" + text + "\"; last:\n" + last[0]);
        }
        return last[0];
    }

    /** Ticks until the last run, or the ticks since, printed a line containing the text; returns that line. */
    public String waitForLine(String text, long timeoutMs) {
        try {
            waitFor(() -> recent.stream().anyMatch(l -> l.contains(text)), timeoutMs);
        } catch (AssertionError e) {
            throw new AssertionError("No line with \"" + text + "\"; printed:\n" + String.join("\n", recent));
        }
        return recent.stream().filter(l -> l.contains(text)).findFirst().orElseThrow();
    }

    /** Clicks the first text drawn exactly as this ({@code click} takes the first text containing it); button 1 = right. */
    public void clickText(String text, int... button) { clickNthText(text, 0, button); }

    /** As {@link #clickText}, on the nth (0 = first) drawn text reading exactly this. */
    public void clickNthText(String text, int nth, int... button) {
        String screen = screenText();
        String line = screen.lines().filter(l -> l.startsWith("[text] ") && l.substring(l.indexOf(' ', 7) + 1).equals(text))
                .skip(nth).findFirst().orElseThrow(() -> new AssertionError("No text \"" + text + "\" on\n" + screen));
        clickAt(line, 3, button.length > 0 ? " " + button[0] : "");
    }

    /** Clicks the i-th text field (0 = first drawn) and types the texts after what it holds; returns its line before. */
    public String clickField(int i, String... text) {
        String f = screenText().lines().filter(l -> l.startsWith("[field] ")).skip(i).findFirst().orElseThrow();
        clickAt(f, 4, "");
        for (String t : text) run("type " + t);
        return f;
    }

    /** Clicks the i-th text field, erases it and types the text. */
    public void fillField(int i, String text) {
        String f = clickField(i);
        run("press 269");   // End
        for (int n = f.indexOf('"') + 1; n < f.lastIndexOf('"'); n++) run("press backspace");
        run("type " + text);
    }

    private void clickAt(String line, int dx, String more) {
        String[] xy = line.split(" ")[1].split(",");
        run("clickat " + (Integer.parseInt(xy[0]) + dx) + " " + (Integer.parseInt(xy[1]) + 4) + more);
    }

    /** Adds a member account on the backend, as one made on the website would be ("" qq: none). */
    public JsonObject user(String name, String pass, String qq) {
        JsonObject u = new JsonObject();
        u.addProperty("name", name);
        u.addProperty("pass", pass);
        u.addProperty("qq", qq);
        synchronized (backend.db) { return backend.db.addUser(u); }
    }

    /** Opens the board and signs in as a member through its 登录 (the name field has the focus). */
    public void login(String name, String pass) {
        run("key key.daldavik.open");
        clickText("登录");
        run("type " + name);
        clickField(1, pass);
        run("click 登录");
        waitFor(name + "（普通成员）", 5000);
    }

    /** Writes the file, making its folders. */
    public static void write(Path p, String s) {
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

// Stands in for the game's launcher/host part: starts the client (class_310) with the player in a world, loads the
// mods in <gameDir>/mods as Fabric does (fabric.mod.json, "client" entrypoints), registers client commands, then turns
// console lines into what the player and the server do, running one client tick after each line. What the game would
// show or send is printed, one tagged line each; chat lines also go to logs/latest.log as the game logs them.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_640;
import net.minecraft.class_7157;
import net.minecraft.class_9779;

public final class GameHost {
    static final String HELP = "commands: key <id> | cmd <command> | chat <text> | overlay <text> | send <command> | players <name>… | "
            + "click|rclick|dclick <text> | clickat <x> <y> [button] | scroll <text> <amount> | type <text> | press <key> | "
            + "container <item>|<tooltip>…; <item>… | screen | hud | size <w> <h> | tick [n] | wait <ms> | quit";
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final class_310 client;
    private final String player;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final List<String> printed = new ArrayList<>();
    private final PrintStream log;
    private boolean stopped;

    /** A plain container screen (chest, shop) over a handler holding the given slots. */
    public static final class ContainerScreen extends class_465<class_1703> {
        ContainerScreen(class_1703 handler) { super(handler, class_2561.method_43470("Container")); }
    }

    private GameHost(class_310 client, String player, PrintStream log) {
        this.client = client;
        this.player = player;
        this.log = log;
    }

    /** Starts the game: folders, log, client with the player in a world, the mods (from the classpath alone, or also
     *  each jar in mods/), then the client commands. No tick runs yet. */
    public static GameHost start(Path gameDir, String player, boolean modFromClasspath) throws IOException {
        Path dir = gameDir.toAbsolutePath().normalize();
        System.setProperty("daldavik.gameDir", dir.toString());
        for (String d : new String[] {"config", "mods", "logs"}) Files.createDirectories(dir.resolve(d));
        PrintStream log = new PrintStream(new FileOutputStream(dir.resolve("logs/latest.log").toFile()), true, StandardCharsets.UTF_8);
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {   // the game's log gets stderr, where slf4j-simple writes
            @Override public void write(int b) { err.write(b); log.write(b); }
            @Override public void write(byte[] b, int off, int len) { err.write(b, off, len); log.write(b, off, len); }
            @Override public void flush() { err.flush(); log.flush(); }
        }, true, StandardCharsets.UTF_8));
        if (System.getProperty("org.slf4j.simpleLogger.showDateTime") == null) {
            System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
            System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "'['HH:mm:ss']'");
        }
        GameHost host = new GameHost(new class_310(player, 854, 480), player, log);
        class_310.sink = host::print;
        FabricLoader loader = FabricLoader.getInstance();
        if (!modFromClasspath) {
            try (Stream<Path> jars = Files.list(dir.resolve("mods"))) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    try {
                        loader.addMod(jar);
                    } catch (IOException e) {
                        host.print("[host] skipped " + jar.getFileName() + ": " + e.getMessage());
                    }
                }
            }
        }
        List<String> loaded = new ArrayList<>();
        // Only "client" entrypoints run here; a real Fabric client first runs the "main"
        // (ModInitializer) entrypoints, so a mod's common initializer is never called.
        for (ClientModInitializer mod : loader.getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
            loaded.add(mod.getClass().getName());
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(host.dispatcher, new class_7157() {});
        ClientCommandManager.setActiveDispatcher(host.dispatcher);
        host.print("[host] ready: " + player + " in a world, game dir " + dir + ", mods " + loaded);
        host.drain();
        return host;
    }

    public class_310 client() { return client; }

    /** One client tick: the screen's tick, then END_CLIENT_TICK. */
    private void tick() { client.method_1574(); }

    /** Runs one console line, then one tick (none after quit or a # comment); returns the lines printed since the last call. */
    public List<String> run(String line) {
        String l = line.strip();
        if (!l.startsWith("#") && !stopped) {
            try {
                execute(l);
            } catch (RuntimeException e) {
                e.printStackTrace();
                StackTraceElement at = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
                print("[host] error: " + e + (at == null ? "" : " at " + at));
            }
            if (!stopped) tick();
        }
        return drain();
    }

    private synchronized void print(String line) {
        System.out.println(line);
        printed.add(line);
        if (line.startsWith("[chat] ")) log.println("[" + LocalTime.now().format(CLOCK) + "] [Render thread/INFO]: [CHAT] " + line.substring(7));
    }

    /** The lines printed since the last run or drain. */
    public synchronized List<String> drain() {
        List<String> out = List.copyOf(printed);
        printed.clear();
        return out;
    }

    private void execute(String l) {
        String[] w = l.split("\\s+", 2);
        String cmd = w[0].toLowerCase(), arg = w.length > 1 ? w[1].strip() : "";
        class_437 screen = client.field_1755;
        switch (cmd) {
            case "" -> {}
            case "help" -> print("[host] " + HELP);
            case "key" -> {
                class_304 key = KeyBindingHelper.REGISTERED.stream().filter(k -> k.id.equals(arg)).findFirst().orElse(null);
                if (key == null) print("[host] no key binding " + arg);
                else key.timesPressed++;
            }
            // Every syntax error, even an unknown command, is shown as red chat text here; Fabric
            // API instead sends a command its client dispatcher doesn't know on to the server.
            case "cmd" -> {
                try {
                    dispatcher.execute(arg.startsWith("/") ? arg.substring(1) : arg, new FabricClientCommandSource() {});
                } catch (CommandSyntaxException e) {
                    print("[chat] §c" + e.getMessage());
                }
            }
            case "chat", "overlay" -> client.method_1562().receiveGameMessage(class_2561.method_43470(arg), cmd.equals("overlay"));
            case "send" -> client.method_1562().method_45730(arg.startsWith("/") ? arg.substring(1) : arg);
            case "players" -> {
                List<class_640> tab = client.method_1562().tabList;
                class_640 self = client.method_1562().method_2874(player);
                tab.clear();
                tab.add(self);
                for (String name : arg.isEmpty() ? new String[0] : arg.split("\\s+")) {
                    if (!name.equals(player)) tab.add(new class_640(new GameProfile(UUID.nameUUIDFromBytes(
                            ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name), 0));
                }
            }
            case "click", "rclick", "dclick" -> {
                double[] at = find(screen, arg);
                if (at != null) click(screen, at[0], at[1], cmd.equals("rclick") ? 1 : 0, cmd.equals("dclick"));
            }
            case "clickat" -> {
                String[] a = arg.split("\\s+");
                if (need(screen)) click(screen, Double.parseDouble(a[0]), Double.parseDouble(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0, false);
            }
            case "scroll" -> {
                int cut = arg.lastIndexOf(' ');
                double[] at = cut < 0 ? null : find(screen, arg.substring(0, cut));
                if (at != null) {
                    moveMouse(at[0], at[1]);
                    screen.method_25401(at[0], at[1], 0, Double.parseDouble(arg.substring(cut + 1)));
                }
            }
            case "type" -> { if (need(screen)) for (char c : arg.toCharArray()) screen.method_25400(c, 0); }
            case "press" -> {
                int code = keyCode(arg);
                if (code < 0) print("[host] unknown key " + arg);
                else if (screen != null) screen.method_25404(new class_11908(code, 0, 0));
                else for (class_304 k : KeyBindingHelper.REGISTERED) if (k.code == code) k.timesPressed++;
            }
            case "container" -> {
                class_1703 handler = new class_1703();
                for (String slot : arg.split(";")) {
                    String[] parts = slot.split("\\|");
                    if (parts[0].isBlank()) continue;
                    class_1799 stack = new class_1799(new class_1792(parts[0].strip()));
                    for (int i = 1; i < parts.length; i++) stack.lore.add(class_2561.method_43470(parts[i].strip()));
                    handler.field_7761.add(new class_1735(stack));
                }
                client.method_1507(new ContainerScreen(handler));
            }
            case "screen" -> {
                print("[view] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
                if (screen == null) return;
                class_332 g = render(screen);
                for (class_332.Drawn d : g.texts) print("[text] " + d.x() + "," + d.y() + " " + d.text());
                for (class_332.Widget wd : g.widgets)
                    if (wd.widget() instanceof class_342 f)
                        print("[field] " + wd.x() + "," + wd.y() + " \"" + f.method_1882() + "\"" + (f.method_25370() ? " focused" : ""));
            }
            case "hud" -> {
                class_332 g = new class_332();
                HudRenderCallback.EVENT.invoker().onHudRender(g, new class_9779() {});
                if (g.texts.isEmpty()) print("[hud] (nothing)");
                for (class_332.Drawn d : g.texts) print("[hud] " + d.x() + "," + d.y() + " " + d.text());
            }
            case "size" -> {
                String[] a = arg.split("[\\sx]+");
                client.window.width = Integer.parseInt(a[0]);
                client.window.height = Integer.parseInt(a[1]);
                if (screen != null) screen.method_25423(client.window.width, client.window.height);
            }
            case "tick" -> { for (int i = 1; i < (arg.isEmpty() ? 1 : Integer.parseInt(arg)); i++) tick(); }
            // The thread only sleeps and no tick runs; in the game the client keeps ticking twenty
            // times a second meanwhile.
            case "wait" -> {
                try {
                    Thread.sleep(Long.parseLong(arg));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
                stopped = true;
            }
            default -> print("[host] unknown command " + cmd + "; " + HELP);
        }
    }

    private boolean need(class_437 screen) {
        if (screen == null) print("[host] no screen open");
        return screen != null;
    }

    private class_332 render(class_437 screen) {
        class_332 g = new class_332();
        screen.method_25394(g, (int) client.field_1729.x, (int) client.field_1729.y, 0f);
        return g;
    }

    /** Renders the screen and gives the centre of the first widget or string (in drawing order) containing the text. */
    private double[] find(class_437 screen, String text) {
        if (!need(screen)) return null;
        class_332 g = render(screen);
        String want = plain(text);
        int wi = 0;
        for (int i = 0; i <= g.texts.size(); i++) {
            for (; wi < g.widgets.size() && g.widgets.get(wi).order() <= i; wi++) {
                class_332.Widget w = g.widgets.get(wi);
                String label = w.widget() instanceof class_342 f ? f.method_1882() : w.widget().method_25369().getString();
                if (plain(label).contains(want)) return new double[] {w.x() + w.w() / 2.0, w.y() + w.h() / 2.0};
            }
            if (i == g.texts.size()) break;
            class_332.Drawn d = g.texts.get(i);
            if (plain(d.text()).contains(want)) return new double[] {d.x() + d.w() / 2.0, d.y() + d.h() / 2.0};
        }
        print("[host] not on screen: " + text);
        return null;
    }

    private static String plain(String s) { return s.replaceAll("§.", ""); }

    private void moveMouse(double x, double y) {
        client.field_1729.x = x;
        client.field_1729.y = y;
    }

    private void click(class_437 screen, double x, double y, int button, boolean twice) {
        moveMouse(x, y);
        class_11909 c = new class_11909(x, y, new class_11910(button, 0));
        for (int i = 0; i < (twice ? 2 : 1); i++) {
            if (i == 1) screen = client.field_1755;   // as in the game, the second click reaches the screen open by then
            if (screen == null) return;
            screen.method_25402(c, i == 1);
            screen.method_25406(c);
        }
    }

    private static int keyCode(String name) {
        return switch (name.toLowerCase()) {
            case "enter" -> 257;
            case "escape", "esc" -> 256;
            case "tab" -> 258;
            case "backspace" -> 259;
            case "delete" -> 261;
            case "right" -> 262;
            case "left" -> 263;
            case "down" -> 264;
            case "up" -> 265;
            case "space" -> 32;
            default -> name.length() == 1 && Character.isLetterOrDigit(name.charAt(0)) ? Character.toUpperCase(name.charAt(0))
                    : name.matches("\\d+") ? Integer.parseInt(name) : -1;
        };
    }

    /** Console: [gameDir [player]] [--size WxH]; reads commands from stdin until quit or end of input. */
    public static void main(String[] args) throws IOException {
        List<String> pos = new ArrayList<>();
        String size = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--size") && i + 1 < args.length) size = args[++i];
            else pos.add(args[i]);
        }
        Path dir = Path.of(pos.size() > 0 ? pos.get(0) : System.getProperty("daldavik.gameDir", "run"));
        GameHost host = start(dir, pos.size() > 1 ? pos.get(1) : "Steve", false);
        if (size != null) host.execute("size " + size);
        host.print("[host] window " + host.client.window.width + "x" + host.client.window.height + "; " + HELP);
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped && (line = in.readLine()) != null) {
            if (echo) System.out.println("> " + line);
            host.run(line);
        }
        if (!host.stopped) host.run("quit");
        System.exit(0);
    }
}

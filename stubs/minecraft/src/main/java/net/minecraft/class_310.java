// Stand-in for Minecraft's MinecraftClient (class_310): the client singleton with its screen, window, player and helpers.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    /** Where the client reports what a player would see or the server would get: "[chat] …", "[server] /…", "[screen] Name", … */
    public static Consumer<String> sink = System.out::println;
    private static class_310 instance;

    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309();
    public final class_312 field_1729 = new class_312();
    public final class_1041 window;
    private final class_1144 soundManager = new class_1144();
    private final class_1060 textureManager = new class_1060();
    private final class_1071 skinProvider = new class_1071();

    /** A client whose window has the given scaled size; with a player name it is in a world, online in its own tab list. */
    public class_310(String playerName, int width, int height) {
        window = new class_1041(width, height);
        if (playerName != null) {
            class_634 handler = new class_634();
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
            handler.tabList.add(new class_640(new GameProfile(id, playerName), 0));
            field_1724 = new class_746(handler);
            field_1687 = new class_638();
        }
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(window.method_4486(), window.method_4502());
        sink.accept("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
    }

    /** One client tick: the open screen ticks, then END_CLIENT_TICK listeners run. */
    public void method_1574() {
        if (field_1755 != null) field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public class_634 method_1562() { return field_1724 == null ? null : field_1724.field_3944; }
    public class_1041 method_22683() { return window; }
    public class_1144 method_1483() { return soundManager; }
    public class_1060 method_1531() { return textureManager; }
    public class_1071 method_1582() { return skinProvider; }
}

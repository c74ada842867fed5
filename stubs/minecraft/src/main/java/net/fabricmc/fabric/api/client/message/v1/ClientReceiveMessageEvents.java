// Stand-in for Fabric API's ClientReceiveMessageEvents: ALLOW_GAME (any listener may drop the message)
// and GAME (after it is shown), for game/system messages from the server.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    private ClientReceiveMessageEvents() {}

    public static final Event<AllowGame> ALLOW_GAME = new Event<>(ls -> (message, overlay) -> {
        for (AllowGame l : ls) if (!l.allowReceiveGameMessage(message, overlay)) return false;
        return true;
    });
    public static final Event<Game> GAME = new Event<>(ls -> (message, overlay) -> { for (Game l : ls) l.onReceiveGameMessage(message, overlay); });

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(class_2561 message, boolean overlay);
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }
}

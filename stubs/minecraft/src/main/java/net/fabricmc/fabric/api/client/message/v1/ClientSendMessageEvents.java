// Stand-in for Fabric API's ClientSendMessageEvents: COMMAND, fired for each command sent to the server.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    private ClientSendMessageEvents() {}

    public static final Event<Command> COMMAND = new Event<>(ls -> command -> { for (Command l : ls) l.onSendCommandMessage(command); });

    @FunctionalInterface
    public interface Command {
        void onSendCommandMessage(String command);
    }
}

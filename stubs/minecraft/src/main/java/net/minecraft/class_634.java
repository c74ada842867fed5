// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the tab list, and commands going out
// (Fabric's client commands run here first, as Fabric's command API does; the rest go to the server).
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class class_634 {
    /** Who is online, as the server's player list says; the host sets it. */
    public final List<class_640> tabList = new CopyOnWriteArrayList<>();

    public Collection<class_640> method_2880() { return tabList; }

    public class_640 method_2874(String name) {
        for (class_640 e : tabList) if (e.method_2966().name().equals(name)) return e;
        return null;
    }

    public void method_45730(String command) {
        CommandDispatcher<FabricClientCommandSource> d = ClientCommandManager.getActiveDispatcher();
        if (d != null && d.getRoot().getChild(command.split(" ", 2)[0]) != null) {
            try {
                d.execute(command, new FabricClientCommandSource() {});
            } catch (CommandSyntaxException e) {
                class_310.sink.accept("[chat] §c" + e.getMessage());
            }
            return;
        }
        ClientSendMessageEvents.COMMAND.invoker().onSendCommandMessage(command);
        class_310.sink.accept("[server] /" + command);
    }

    /** A game message from the server: ALLOW_GAME listeners may drop it, else it is shown and GAME listeners run. */
    public void receiveGameMessage(class_2561 message, boolean overlay) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) return;
        class_310.sink.accept((overlay ? "[actionbar] " : "[chat] ") + message.getString());
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
    }
}

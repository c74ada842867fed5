// Stand-in for Fabric API's FabricClientCommandSource: the source client commands run with (no members used).
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
}

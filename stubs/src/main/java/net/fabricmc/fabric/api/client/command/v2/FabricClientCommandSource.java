// Stand-in for Fabric API's FabricClientCommandSource (not the real library): the source of a client-side command.
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
    net.minecraft.class_310 getClient();
}

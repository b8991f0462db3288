// Stand-in for Fabric API's client command registration event (not the real library): listeners really register and the invoker calls them in order.
package net.fabricmc.fabric.api.client.command.v2;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {

    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(ClientCommandRegistrationCallback.class, ls -> (dispatcher, registryAccess) -> { for (ClientCommandRegistrationCallback l : ls) l.register(dispatcher, registryAccess); });

    void register(com.mojang.brigadier.CommandDispatcher<FabricClientCommandSource> dispatcher, net.minecraft.class_7157 registryAccess);
}

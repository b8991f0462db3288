// Stand-in for Fabric API's server command registration event (not the real library): listeners really register and the invoker calls them in order.
package net.fabricmc.fabric.api.command.v2;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface CommandRegistrationCallback {

    Event<CommandRegistrationCallback> EVENT = new Event<>(CommandRegistrationCallback.class, ls -> (dispatcher, registryAccess, environment) -> { for (CommandRegistrationCallback l : ls) l.register(dispatcher, registryAccess, environment); });

    void register(com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> dispatcher, net.minecraft.class_7157 registryAccess, net.minecraft.class_2170.class_5364 environment);
}

// Stand-in for Fabric API's server tick events (not the real library): listeners really register and the invoker calls them in order.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ServerTickEvents {
    private ServerTickEvents() {}

    public static final Event<EndTick> END_SERVER_TICK = new Event<>(EndTick.class, ls -> (server) -> { for (EndTick l : ls) l.onEndTick(server); });

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(net.minecraft.server.MinecraftServer server);
    }
}

// Stand-in for Fabric API's server play connection events (not the real library): listeners really register and the invoker calls them in order.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    public static final Event<Join> JOIN = new Event<>(Join.class, ls -> (handler, sender, server) -> { for (Join l : ls) l.onPlayReady(handler, sender, server); });

    @FunctionalInterface
    public interface Join {
        void onPlayReady(net.minecraft.class_3244 handler, PacketSender sender, net.minecraft.server.MinecraftServer server);
    }

    public static final Event<Disconnect> DISCONNECT = new Event<>(Disconnect.class, ls -> (handler, server) -> { for (Disconnect l : ls) l.onPlayDisconnect(handler, server); });

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(net.minecraft.class_3244 handler, net.minecraft.server.MinecraftServer server);
    }
}

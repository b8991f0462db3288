// Stand-in for Fabric API's client play connection events (not the real library): listeners really register and the invoker calls them in order.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    public static final Event<Join> JOIN = new Event<>(Join.class, ls -> (handler, sender, client) -> { for (Join l : ls) l.onPlayReady(handler, sender, client); });

    @FunctionalInterface
    public interface Join {
        void onPlayReady(net.minecraft.class_634 handler, net.fabricmc.fabric.api.networking.v1.PacketSender sender, net.minecraft.class_310 client);
    }

    public static final Event<Disconnect> DISCONNECT = new Event<>(Disconnect.class, ls -> (handler, client) -> { for (Disconnect l : ls) l.onPlayDisconnect(handler, client); });

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(net.minecraft.class_634 handler, net.minecraft.class_310 client);
    }
}

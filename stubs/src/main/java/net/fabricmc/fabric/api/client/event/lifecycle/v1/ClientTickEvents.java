// Stand-in for Fabric API's client tick events (not the real library): listeners really register and the invoker calls them in order.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(EndTick.class, ls -> (client) -> { for (EndTick l : ls) l.onEndTick(client); });

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(net.minecraft.class_310 client);
    }
}

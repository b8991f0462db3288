// Stand-in for Fabric API's server configuration-phase events (not the real library): listeners really register and the invoker calls them in order.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ServerConfigurationConnectionEvents {
    private ServerConfigurationConnectionEvents() {}

    public static final Event<Configure> BEFORE_CONFIGURE = new Event<>(Configure.class, ls -> (handler, server) -> { for (Configure l : ls) l.onSendConfiguration(handler, server); });

    @FunctionalInterface
    public interface Configure {
        void onSendConfiguration(net.minecraft.class_8610 handler, net.minecraft.server.MinecraftServer server);
    }
}

// Stand-in for Fabric API's server lifecycle events (not the real library): listeners really register and the invoker calls them in order.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}

    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(ServerStarting.class, ls -> (server) -> { for (ServerStarting l : ls) l.onServerStarting(server); });

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(net.minecraft.server.MinecraftServer server);
    }

    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(ServerStarted.class, ls -> (server) -> { for (ServerStarted l : ls) l.onServerStarted(server); });

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(net.minecraft.server.MinecraftServer server);
    }

    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(ServerStopped.class, ls -> (server) -> { for (ServerStopped l : ls) l.onServerStopped(server); });

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(net.minecraft.server.MinecraftServer server);
    }

    public static final Event<SyncDataPackContents> SYNC_DATA_PACK_CONTENTS = new Event<>(SyncDataPackContents.class, ls -> (player, joined) -> { for (SyncDataPackContents l : ls) l.onSyncDataPackContents(player, joined); });

    @FunctionalInterface
    public interface SyncDataPackContents {
        void onSyncDataPackContents(net.minecraft.class_3222 player, boolean joined);
    }
}

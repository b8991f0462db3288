// Stand-in for Fabric API's server entity load/unload events (not the real library): listeners really register and the invoker calls them in order.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ServerEntityEvents {
    private ServerEntityEvents() {}

    public static final Event<Load> ENTITY_LOAD = new Event<>(Load.class, ls -> (entity, level) -> { for (Load l : ls) l.onLoad(entity, level); });

    @FunctionalInterface
    public interface Load {
        void onLoad(net.minecraft.class_1297 entity, net.minecraft.class_3218 level);
    }

    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(Unload.class, ls -> (entity, level) -> { for (Unload l : ls) l.onUnload(entity, level); });

    @FunctionalInterface
    public interface Unload {
        void onUnload(net.minecraft.class_1297 entity, net.minecraft.class_3218 level);
    }
}

package com.galvomex.fantasy.platform.entity;

import com.galvomex.fantasy.platform.fabric.mixin.EntityCounterAccessor;

import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1429;
import net.minecraft.class_1937;

/**
 * A mount that is split into several {@link LoaderPart}s, which are tracked per level.
 */
public abstract class LoaderMount extends class_1429 {

    /**
     * Subclasses pass their own entity type and the level the mount is created in.
     */
    protected LoaderMount(class_1299<? extends class_1429> type, class_1937 level) {
        super(type, level);
    }

    // ---- Loader callbacks ------------------------------------------------------------------------------------ //

    /** The parts of this mount. */
    protected abstract LoaderPart<?>[] loaderParts();

    /**
     * Runs when the mount stops being tracked in a level.
     */
    protected abstract void onLeftLevel();

    // ---- Parts ----------------------------------------------------------------------------------------------- //

    public final LoaderPart<?>[] parts() {
        return this.loaderParts();
    }

    /**
     * Reserve a contiguous block of entity ids for a mount's parts and return its first.
     */
    protected static int reserveEntityIds(int count) {
        // All parts draw ids from the counter the game uses for ordinary entities, so a part id
        // never collides with a real entity's id.
        AtomicInteger counter = EntityCounterAccessor.fantasy$entityCounter();
        // getAndAdd returns the value before adding. With the counter at 100 and count 3, this
        // returns 100, the parts get 100 to 102, and the counter moves on to 103.
        return counter.getAndAdd(count);
    }

    // ---- Tracking simulation --------------------------------------------------------------------------------- //

    /**
     * Simulates the mount leaving tracking.
     */
    public final void simulateTrackingEnd() {
        // The mount leaves the level's set before onLeftLevel runs, so the callback never finds
        // this mount among the tracked mounts. unloaded keeps the same order.
        MountParts.untrack(this);
        this.onLeftLevel();
    }

    /**
     * Simulates the mount entering tracking.
     */
    public final void simulateTrackingStart() {
        // Unlike the end, the start has no callback. track ignores a mount with no parts.
        MountParts.track(this);
    }

    // ---- Event handlers -------------------------------------------------------------------------------------- //

    private static void loaded(class_1297 entity) {
        // Every entity load and unload passes through here. Entities that aren't mounts are
        // ignored.
        if (entity instanceof LoaderMount mount) {
            MountParts.track(mount);
        }
    }

    private static void unloaded(class_1297 entity) {
        if (entity instanceof LoaderMount mount) {
            MountParts.untrack(mount);
            mount.onLeftLevel();
        }
    }

    /**
     * Registers {@link #loaded}/{@link #unloaded} for entity load and unload on the server, and on the client when
     * running there.
     */
    public static void install() {
        // The server events fire in every environment. The client events are added only when the
        // game runs as a client.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> LoaderMount.loaded(entity));
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> LoaderMount.unloaded(entity));
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            LoaderMount.ClientEvents.install();
        }
    }

    /**
     * Client-only, kept in its own class so the client event classes are only loaded on the client.
     */
    private static final class ClientEvents {

        /**
         * Called only from install, and only in the client environment.
         */
        static void install() {
            ClientEntityEvents.ENTITY_LOAD.register((entity, level) -> LoaderMount.loaded(entity));
            ClientEntityEvents.ENTITY_UNLOAD.register((entity, level) -> LoaderMount.unloaded(entity));
        }
    }
}

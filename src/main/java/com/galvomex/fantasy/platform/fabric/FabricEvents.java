/*
 * Registers mount setup and the shared FantasyEvents handlers with Fabric's server-side APIs. It
 * first sets up entity attributes, a spawn placement for each mount and the mount data reload
 * listener. Then it hooks lifecycle, player connection, command, damage, death, tick and
 * entity-load events. Each Fabric callback is adapted to the shared handler's signature, for
 * example by negating a boolean or unwrapping the player.
 */
package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.FantasyEvents;
import com.galvomex.fantasy.command.FantasyCommands;
import com.galvomex.fantasy.data.MountDataListener;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountSpawning;
import com.galvomex.fantasy.registry.ModEntities;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_1317;
import net.minecraft.class_3264;

/**
 * Fabric registration of the shared {@link FantasyEvents} handlers.
 */
final class FabricEvents {

    private FabricEvents() {}

    static void register() {
        // ---- Attributes, spawn placements and data listener -------------------------------------- //
        ModEntities.registerAttributes(FabricDefaultAttributeRegistry::register);
        // Each mount id supplies its own placement type, heightmap and spawn predicate from
        // MountSpawning.
        ModEntities.mounts().forEach((id, entry) -> {
            class_1299<FantasyBeast> type = entry.get();
            class_1317.method_20637(type, MountSpawning.placementType(id), MountSpawning.heightmap(id), MountSpawning::canSpawn);
        });
        FabricReloadListeners.register(class_3264.field_14190, MountDataListener.ID, FantasyEvents.mountDataListener());

        // ---- Game handlers ----------------------------------------------------------------------- //
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.register((player, joined) -> FantasyEvents.onDatapackSync(player));
        // Both connection hooks hand the shared handler the connection handler's field_14140
        // rather than the handler itself.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> FantasyEvents.onPlayerLogin(handler.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> FantasyEvents.onPlayerLogout(handler.field_14140));
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) -> FantasyCommands.register(dispatcher));

        // Fabric lets damage through when this returns true, so a true result from onLivingDamage
        // cancels the damage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !FantasyEvents.onLivingDamage(entity, source));
        ServerLivingEntityEvents.AFTER_DEATH.register(FantasyEvents::onLivingDeath);

        ServerTickEvents.END_SERVER_TICK.register(FantasyEvents::onServerTick);
        // Entities the shared hook rejects are discarded on load
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // FabricEntrypoint calls this register() before LoaderMount.install(), so this load
            // listener is registered ahead of the mount-part tracking listener.
            if (!FantasyEvents.onEntityLoad(entity)) {
                entity.method_31472();
            }
        });

        ServerLifecycleEvents.SERVER_STARTING.register(server -> FantasyEvents.onServerStarting());
        ServerLifecycleEvents.SERVER_STARTED.register(FantasyEvents::onServerStarted);
        // When the server stops, the shared stop handler runs first and FabricProtection is
        // notified second.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            FantasyEvents.onServerStopped();
            FabricProtection.onServerStopped();
        });
    }
}

/*
 * Connects the shared handlers in FantasyEvents, ModEntities, MountSpawning and FantasyCommands to
 * NeoForge's two event buses. register puts attribute and spawn placement setup on the mod bus it
 * is given, and everything else on NeoForge.EVENT_BUS. Most listeners unpack the event and forward
 * its fields. Where a shared handler returns a boolean, the lambda turns it into cancellation:
 * true cancels mounting and incoming damage, and false from onEntityLoad cancels a level join.
 */
package com.galvomex.fantasy.platform.neoforge;

import com.galvomex.fantasy.FantasyEvents;
import com.galvomex.fantasy.command.FantasyCommands;
import com.galvomex.fantasy.data.MountDataListener;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountSpawning;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.registry.ModEntities;

import net.minecraft.class_3222;
import net.minecraft.class_1299;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class NeoForgeEvents {
    private NeoForgeEvents() {}

    /**
     * The caller must pass the mod-specific bus, because the attribute and spawn placement events
     * are posted there; game events come from NeoForge.EVENT_BUS instead.
     */
    static void register(IEventBus modBus) {
        // ModEntities is handed event::put as its sink, so each attribute set it builds goes
        // straight into this event.
        modBus.addListener(EntityAttributeCreationEvent.class,
                event -> ModEntities.registerAttributes(event::put));
        modBus.addListener(RegisterSpawnPlacementsEvent.class,
                NeoForgeEvents::registerSpawnPlacements);

        var game = NeoForge.EVENT_BUS;
        game.addListener(AddServerReloadListenersEvent.class, event ->
                event.addListener(MountDataListener.ID, FantasyEvents.mountDataListener()));
        // getRelevantPlayers yields the players receiving synced data, so onDatapackSync runs once
        // for each of them.
        game.addListener(OnDatapackSyncEvent.class, event ->
                event.getRelevantPlayers().forEach(FantasyEvents::onDatapackSync));
        // Only entities that are class_3222 instances are forwarded; any other entity logging in
        // or out is ignored.
        game.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            if (event.getEntity() instanceof class_3222 player) FantasyEvents.onPlayerLogin(player);
        });
        game.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            if (event.getEntity() instanceof class_3222 player) FantasyEvents.onPlayerLogout(player);
        });
        game.addListener(EntityMountEvent.class, event -> {
            // onMount sees both directions through isMounting and returns true to block the
            // change, which the cancellation enforces.
            if (FantasyEvents.onMount(event.getEntityMounting(), event.getEntityBeingMounted(), event.isMounting())) {
                event.setCanceled(true);
            }
        });
        game.addListener(RegisterCommandsEvent.class, event ->
                FantasyCommands.register(event.getDispatcher()));
        // breakSpeed receives the speed as earlier listeners left it, and its return replaces that
        // speed, so returning the input leaves it unchanged.
        game.addListener(PlayerEvent.BreakSpeed.class, event ->
                event.setNewSpeed(FantasyEvents.breakSpeed(event.getEntity(), event.getNewSpeed())));
        game.addListener(LivingEvent.LivingJumpEvent.class, event -> FantasyEvents.onLivingJump(event.getEntity()));
        game.addListener(LivingIncomingDamageEvent.class, event -> {
            if (FantasyEvents.onLivingDamage(event.getEntity(), event.getSource())) event.setCanceled(true);
        });
        // Lowest priority lets every other listener act first. If any of them canceled the death,
        // onLivingDeath is skipped, and the method_8608 check on the entity's level must also be
        // false.
        game.addListener(EventPriority.LOWEST, LivingDeathEvent.class, event -> {
            if (!event.isCanceled() && !event.getEntity().method_73183().method_8608()) {
                FantasyEvents.onLivingDeath(event.getEntity(), event.getSource());
            }
        });
        game.addListener(ServerTickEvent.Post.class, event -> FantasyEvents.onServerTick(event.getServer()));
        // Unlike the join listener below, this one filters on method_8608 of the event's level. On
        // the side that passes the filter, a false result from onEntityLoad keeps the entity out
        // of the level.
        game.addListener(EntityJoinLevelEvent.class, event -> {
            if (!event.getLevel().method_8608() && !FantasyEvents.onEntityLoad(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        // Joining and leaving a level, on either side, are Fabric's entity load and unload (LoaderMount.install).
        game.addListener(EntityJoinLevelEvent.class, event -> {
            if (event.getEntity() instanceof LoaderMount mount) mount.simulateTrackingStart();
        });
        game.addListener(EntityLeaveLevelEvent.class, event -> {
            if (event.getEntity() instanceof LoaderMount mount) mount.simulateTrackingEnd();
        });
        game.addListener(ServerAboutToStartEvent.class, event -> FantasyEvents.onServerStarting());
        game.addListener(ServerStartedEvent.class, event -> FantasyEvents.onServerStarted(event.getServer()));
        game.addListener(ServerStoppedEvent.class, event -> FantasyEvents.onServerStopped());
    }

    /**
     * Walks every mount entry and registers its placement type, heightmap and canSpawn predicate,
     * all chosen by the map key. REPLACE makes this registration override any placement already
     * set for that entity type.
     */
    private static void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        ModEntities.mounts().forEach((type, entry) -> {
            class_1299<FantasyBeast> entityType = entry.get();
            event.register(entityType, MountSpawning.placementType(type), MountSpawning.heightmap(type),
                    MountSpawning::canSpawn, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        });
    }
}

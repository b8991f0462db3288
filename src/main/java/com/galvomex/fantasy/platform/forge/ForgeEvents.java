/*
 * Connects the portable FantasyEvents core and its registries to Forge. On the mod bus it
 * registers entity attributes and spawn placements; on the game bus it adds listeners for data
 * reload and sync, player login, mounting, commands, break speed, jumping, damage, death, server
 * tick, entities entering and leaving levels, and server lifecycle. Some core methods return a
 * flag, and the Forge event is canceled based on it: mounting, damage and entity join.
 * EntityJoinLevelEvent has two listeners. One lets the core refuse an entity, and only where the
 * level's method_8608() is false. The other starts tracking for every LoaderMount that joins a
 * level.
 */
package com.galvomex.fantasy.platform.forge;

import com.galvomex.fantasy.FantasyEvents;
import com.galvomex.fantasy.command.FantasyCommands;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountSpawning;
import com.galvomex.fantasy.platform.entity.LoaderMount;
import com.galvomex.fantasy.registry.ModEntities;

import net.minecraft.class_3222;
import net.minecraft.class_1299;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Wires {@link FantasyEvents}'s portable event handling onto the Forge mod and event buses.
 * Each registration forwards an event's fields to the portable core; loader-agnostic rules live
 * there. Client-only bus wiring is in {@link ForgeClient}.
 */
final class ForgeEvents {

    private ForgeEvents() {
    }

    /**
     * Called once during mod construction with the mod event bus; the game-bus listeners go on
     * MinecraftForge.EVENT_BUS.
     */
    static void register(IEventBus modBus) {
        // Entity attributes and spawn placements are registered on the mod bus.
        modBus.addListener((EntityAttributeCreationEvent event) ->
                ModEntities.registerAttributes(event::put));
        modBus.addListener(ForgeEvents::registerSpawnPlacements);

        IEventBus game = MinecraftForge.EVENT_BUS;

        // Adds the core's mount data listener to the server's data reload, so that data is rebuilt
        // whenever datapacks reload.
        game.addListener((AddReloadListenerEvent event) ->
                event.addListener(FantasyEvents.mountDataListener()));
        // A null player means a reload, which every connected player receives.
        game.addListener((OnDatapackSyncEvent event) -> {
            if (event.getPlayer() != null) {
                FantasyEvents.onDatapackSync(event.getPlayer());
            } else {
                // For a reload, every entry returned by the player list's method_14571() is
                // synced, one at a time.
                event.getPlayerList().method_14571().forEach(FantasyEvents::onDatapackSync);
            }
        });
        game.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // The pattern match forwards only class_3222 entities and skips any other player type.
            if (event.getEntity() instanceof class_3222 player) {
                FantasyEvents.onPlayerLogin(player);
            }
        });
        game.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof class_3222 player) {
                FantasyEvents.onPlayerLogout(player);
            }
        });
        game.addListener((EntityMountEvent event) -> {
            // isMounting tells mounting from dismounting. A true result from the core cancels
            // either one.
            if (FantasyEvents.onMount(event.getEntityMounting(), event.getEntityBeingMounted(), event.isMounting())) {
                event.setCanceled(true);
            }
        });
        game.addListener((RegisterCommandsEvent event) ->
                FantasyCommands.register(event.getDispatcher()));
        // The current new speed is passed in, not the original, so changes made by earlier
        // listeners carry through the core.
        game.addListener((PlayerEvent.BreakSpeed event) ->
                event.setNewSpeed(FantasyEvents.breakSpeed(event.getEntity(), event.getNewSpeed())));
        // The jump is only reported, because the core returns nothing that could change or cancel
        // it.
        game.addListener((LivingEvent.LivingJumpEvent event) -> FantasyEvents.onLivingJump(event.getEntity()));
        game.addListener((LivingAttackEvent event) -> {
            // A true result cancels the attack, so the entity takes no damage from that source.
            if (FantasyEvents.onLivingDamage(event.getEntity(), event.getSource())) {
                event.setCanceled(true);
            }
        });
        // Handled at LOWEST so only deaths that no other listener canceled reach the core.
        game.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> {
            // Deaths of entities whose method_73183().method_8608() is true are skipped, which
            // matches the level test in the join listener below.
            if (!event.isCanceled() && !event.getEntity().method_73183().method_8608()) {
                FantasyEvents.onLivingDeath(event.getEntity(), event.getSource());
            }
        });
        game.addListener((TickEvent.ServerTickEvent event) -> {
            // Only the END phase is forwarded, so onServerTick runs once per server tick instead
            // of in both phases.
            if (event.phase == TickEvent.Phase.END) {
                FantasyEvents.onServerTick(event.getServer());
            }
        });
        game.addListener((EntityJoinLevelEvent event) -> {
            // Levels where method_8608() is true skip the core's check, so entities there are
            // never refused.
            if (event.getLevel().method_8608()) {
                return;
            }
            // When onEntityLoad returns false the join is canceled and the entity is not added to
            // the level.
            if (!FantasyEvents.onEntityLoad(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        // Joining and leaving a level, on either side, are Fabric's entity load and unload (LoaderMount.install).
        game.addListener((EntityJoinLevelEvent event) -> {
            // This listener applies no side test, so tracking starts wherever a LoaderMount joins
            // a level.
            if (event.getEntity() instanceof LoaderMount mount) mount.simulateTrackingStart();
        });
        game.addListener((EntityLeaveLevelEvent event) -> {
            // Pairs with simulateTrackingStart above, so each LoaderMount that leaves a level has
            // its tracking ended.
            if (event.getEntity() instanceof LoaderMount mount) mount.simulateTrackingEnd();
        });
        game.addListener((ServerAboutToStartEvent event) -> FantasyEvents.onServerStarting());
        game.addListener((ServerStartedEvent event) -> FantasyEvents.onServerStarted(event.getServer()));
        game.addListener((ServerStoppedEvent event) -> FantasyEvents.onServerStopped());
    }

    /**
     * Registers a spawn placement for each entry in ModEntities.mounts(), with the placement type
     * and heightmap taken from MountSpawning for that mount type. REPLACE overrides any placement
     * already registered for the entity type.
     */
    private static void registerSpawnPlacements(SpawnPlacementRegisterEvent event) {
        ModEntities.mounts().forEach((type, entry) -> {
            // Resolves the registered entity type from the entry. This only works once
            // registration has run, which is true when this event fires.
            class_1299<FantasyBeast> entityType = entry.get();
            event.register(entityType,
                    MountSpawning.placementType(type),
                    MountSpawning.heightmap(type),
                    MountSpawning::canSpawn,
                    SpawnPlacementRegisterEvent.Operation.REPLACE);
        });
    }
}

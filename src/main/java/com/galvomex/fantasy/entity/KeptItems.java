package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.ItemData;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.WorldActions;
import com.galvomex.fantasy.item.CompanionMemoryItem;
import com.galvomex.fantasy.registry.ModItems;
import com.galvomex.fantasy.revival.SpiritRecords;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/**
 * The rules for loose items that must not be lost: phoenix eggs and companion
 * memories. Such item entities never despawn, are invulnerable, are rescued
 * from the void and are handed back to their owner when in reach.
 */
public final class KeptItems {

    /** Ticks an item must exist before it is handed back to its owner. */
    public static final int OWNER_PICKUP_DELAY = 40;

    /** The item age value that marks an item entity that never despawns. */
    private static final int UNLIMITED_LIFETIME = -32768;

    private KeptItems() {
    }

    /** A kept item, and maybe its owner. */
    private record Kept(Optional<UUID> owner) {
    }

    /** Whether a stack is a kept item, and its owner if it has one. */
    private static Optional<Kept> kept(class_1799 stack) {
        // When the phoenix egg item is absent, eggs are never kept items.
        if (ModItems.PHOENIX_EGG.isPresent() && stack.method_31574(ModItems.PHOENIX_EGG.get().get())) {
            // A phoenix egg counts as kept only when it carries its data tag; the owner comes from it.
            return ItemData.getCompound(stack, "Phoenix")
                    .map(data -> new Kept(ItemData.uuid(data, "Owner")));
        }

        if (stack.method_7909() instanceof CompanionMemoryItem) {
            // A memory whose owner cannot be read is not a kept item.
            return CompanionMemoryItem.owner(stack).map(owner -> new Kept(Optional.of(owner)));
        }
        return Optional.empty();
    }

    /**
     * Keeps a loose kept item safe: removes faded memories, makes the entity
     * permanent and invulnerable, locks it to its owner, rescues it from the
     * void and hands it to the owner when they are close enough.
     *
     * <p>Safe to call on any item entity every tick: a stack that is not kept
     * returns right away.
     */
    public static void keepSafe(class_1542 item) {
        // Item entities outside a server level are left alone.
        if (!(item.method_73183() instanceof class_3218 level)) return;
        Optional<Kept> kept = kept(item.method_6983());
        if (kept.isEmpty()) return;

        // Once a second, a memory whose record is gone or outdated fades away with a puff.
        if (item.field_6012 % 20 == 0 && fadedMemory(level, item.method_6983())) {
            level.method_65096(class_2398.field_23114,
                    item.method_23317(), item.method_23318() + 0.2, item.method_23321(),
                    6, 0.1, 0.1, 0.1, 0.01);
            item.method_31472();
            return;
        }
        Optional<UUID> owner = kept.get().owner();

        // Once the age holds the marker, this block is skipped. The setup then runs once per
        // entity instead of every tick.
        if (item.method_6985() != UNLIMITED_LIFETIME) {
            item.method_35190();
            WorldActions.setInvulnerable(item);

            // Owned items are locked to their owner.
            owner.ifPresent(uuid -> {
                item.method_48349(uuid);
                item.method_6989();
            });
        }

        // Below the world: hand it to the owner or move it back to solid ground.
        if (item.method_23318() < Levels.minY(level)) {
            rehome(item, level, owner);
            return;
        }

        // Unowned items are never handed over. Owned ones wait 40 ticks first.
        if (owner.isEmpty() || item.field_6012 < OWNER_PICKUP_DELAY) return;

        class_1657 player = level.method_18470(owner.get());
        // The owner is looked up in the item's own level only.
        if (player == null || !takes(player) || !pickupArea(player).method_994(item.method_5829())) return;

        handOver(item, player);
    }

    /**
     * A memory has faded when its mount has no spirit record any more, or the
     * record's memory number differs from the one the item remembers.
     */
    private static boolean fadedMemory(class_3218 level, class_1799 stack) {
        if (!(stack.method_7909() instanceof CompanionMemoryItem)) return false;
        // A missing spirit record counts as faded. Unreadable memory data does not.
        return CompanionMemoryItem.read(stack).map(remembered -> SpiritRecords.get(level.method_8503())
                .find(remembered.mount())
                .map(entry -> entry.memory() != remembered.number())
                .orElse(true)).orElse(false);
    }

    /** Whether hoppers should leave this item alone: a kept item with an owner. */
    public static boolean refusedByHoppers(class_1542 item) {
        // An egg without an Owner still passes through hoppers.
        return kept(item.method_6983()).flatMap(Kept::owner).isPresent();
    }

    /** Drops {@code stack} as a loose item entity at {@code at}, already made safe. */
    public static void lay(class_3218 level, class_243 at, class_1799 stack) {
        class_1542 item = new class_1542(level, at.field_1352, at.field_1351, at.field_1350, stack);
        item.method_6988();
        keepSafe(item); // make it safe now, not a tick later
        level.method_8649(item);
    }

    /**
     * Puts {@code stack} into {@code player}'s inventory. Returns true only if
     * it was taken. Never drops: the caller owns the leftover.
     */
    public static boolean give(class_1657 player, class_1799 stack) {
        // A negative result from the slot lookup refuses before any insert, leaving the stack
        // untouched.
        if (!takes(player) || player.method_31548().method_7376() < 0) return false;
        return player.method_31548().method_7394(stack);
    }

    /** Whether {@code player} can be handed anything. */
    static boolean takes(class_1657 player) {
        return player.method_5805() && !player.method_7325();
    }

    /**
     * The area in which an owner picks up their kept item: their bounding box
     * grown a little, joined with their vehicle's box when riding.
     */
    private static class_238 pickupArea(class_1657 player) {
        if (player.method_5854() == null || player.method_5854().method_31481()) {
            return player.method_5829().method_1009(1.0, 0.5, 1.0);
        }
        return player.method_5829().method_991(player.method_5854().method_5829()).method_1009(1.0, 0.0, 1.0);
    }

    /**
     * Tries to put the kept item into {@code owner}'s inventory. Returns true if
     * it arrived and the entity was discarded; a full inventory leaves the
     * entity in place.
     */
    private static boolean handOver(class_1542 item, class_1657 owner) {
        if (owner.method_31548().method_7376() < 0
                || !owner.method_31548().method_7394(item.method_6983().method_7972())) {
            return false;
        }
        // The pickup is shown only when owner and item share a level.
        if (owner.method_73183() == item.method_73183()) {
            owner.method_6103(item, item.method_6983().method_7947());
        }
        item.method_31472();
        return true;
    }

    /**
     * Hands a kept item to its online owner if possible; otherwise moves it
     * onto ground near its position, or the spawn.
     */
    private static void rehome(class_1542 item, class_3218 level, Optional<UUID> owner) {
        // The owner is looked up server-wide, so an owner in another level can still receive the
        // item.
        Optional<class_1657> online = owner.map(uuid -> level.method_8503().method_3760().method_14602(uuid));
        if (online.isPresent() && takes(online.get()) && handOver(item, online.get())) {
            return;
        }

        // The item is centred on the block and 0.25 above it. Its velocity is then zeroed so it
        // does not keep falling.
        class_2338 spot = Levels.groundOrSpawn(level, item.method_24515());
        item.method_5859(spot.method_10263() + 0.5, spot.method_10264() + 0.25, spot.method_10260() + 0.5);
        item.method_18799(class_243.field_1353);
    }
}

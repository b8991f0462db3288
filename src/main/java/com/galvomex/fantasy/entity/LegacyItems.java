package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.CompoundLegacyTag;
import com.galvomex.fantasy.compat.Drops;
import com.galvomex.fantasy.core.legacy.LegacyMountData;
import com.galvomex.fantasy.core.legacy.LegacyTag;
import com.galvomex.fantasy.core.stats.RolledStats;
import com.galvomex.fantasy.core.stats.StatKey;
import com.galvomex.fantasy.core.stats.StatsSpec;
import com.mojang.serialization.Dynamic;

import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1208;
import net.minecraft.class_155;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_3551;
import net.minecraft.class_6903;

/**
 * Restores old saved mount data: remembered stats are clamped into the
 * current spec's ranges, and saved items are migrated to the current item
 * format; items that no longer parse are dropped with a warning.
 */
final class LegacyItems {

    /** The data version that old saved items are migrated from. */
    private static final int OLD_DATA_VERSION = 2586;

    private LegacyItems() {
    }

    /** Remembered rolls against a spec: only known keys, only in-range values. */
    static RolledStats clampStats(StatsSpec spec, RolledStats old) {
        // A linked map keeps the spec's key order in the result.
        Map<StatKey, Double> values = new java.util.LinkedHashMap<>();
        for (StatKey key : spec.keys()) {
            var range = spec.range(key);
            // Keys missing from the old data or lacking a range are dropped, not filled with a
            // default.
            if (range.isPresent() && old.has(key)) {
                values.put(key, range.get().clamp(old.get(key, range.get().min())));
            }
        }
        return RolledStats.of(values);
    }

    /**
     * Gives a mount its saddle, armor and chest items back from old saved
     * data. A saddle or armor item that no longer fits its slot is dropped.
     */
    static void restoreEquipment(FantasyBeast mount, LegacyMountData legacy, class_3218 level) {
        legacy.saddleItem().flatMap(tag -> convert(tag, level)).ifPresent(stack -> {
            if (MountInventory.isSaddle(stack)) {
                mount.inventory().setSaddle(stack);
            } else {
                Drops.drop(mount, stack); // not a saddle any more: drop it
            }
        });
        legacy.armorItem().flatMap(tag -> convert(tag, level)).ifPresent(stack -> {
            if (MountInventory.isArmor(stack)) {
                mount.inventory().setArmor(stack);
            } else {
                Drops.drop(mount, stack);
            }
        });
        // Chest items need no slot check and are all stowed.
        for (LegacyTag item : legacy.chestItems()) {
            convert(item, level).ifPresent(stack -> mount.inventory().stow(stack));
        }
    }

    /** Old item data up to the current game's format, or nothing (logged). */
    private static Optional<class_1799> convert(LegacyTag legacy, class_3218 level) {
        if (!(legacy instanceof CompoundLegacyTag wrapped)) {
            return Optional.empty(); // nothing to convert
        }
        class_2487 raw = wrapped.tag();
        try {
            // The fixer gets a copy, so the legacy tag stays as read.
            Dynamic<class_2520> oldItem = new Dynamic<>(class_2509.field_11560, raw.method_10553());
            // Data is migrated from the fixed old version up to the running game's own version.
            Dynamic<class_2520> fixed = class_3551.method_15450().update(
                    class_1208.field_5712, oldItem, OLD_DATA_VERSION, currentDataVersion());
            Optional<class_1799> stack = parse(fixed.getValue(), level);
            // An empty result and an empty stack are both logged, then filtered out, so callers
            // never receive an empty stack.
            if (stack.isEmpty() || stack.get().method_7960()) {
                Fantasy.LOGGER.warn("Could not convert an old saved item (unknown or removed item?): {}", raw);
            }
            return stack.filter(s -> !s.method_7960());
        } catch (RuntimeException e) {
            // A failure skips only this one item, and the rest of the restore continues.
            Fantasy.LOGGER.warn("Could not convert an old saved item {}: {}", raw, e.getMessage());
            return Optional.empty();
        }
    }

    /** Parses migrated item data against the level's registries. */
    private static Optional<class_1799> parse(class_2520 fixed, class_3218 level) {
        // result() drops the parse error message. A failed parse becomes empty and is logged by
        // convert.
        return class_1799.field_24671
                .parse(class_6903.method_46632(class_2509.field_11560, level.method_30349()), fixed)
                .result();
    }

    private static int currentDataVersion() {
        return class_155.method_16673().comp_4026().comp_4038();
    }
}

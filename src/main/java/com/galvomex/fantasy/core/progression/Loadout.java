package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.ability.AbilitySpec;
import com.galvomex.fantasy.core.move.MovementSpec;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * What a mount yields at a particular level: the level, its ability slots,
 * which of them are unlocked, its movement and its accumulated stats.
 *
 * <p>{@code slots} and {@code unlocked} are the same length; entry {@code i}
 * of {@code unlocked} is for slot {@code i}.
 *
 * @param level    the mount's level
 * @param slots    the abilities
 * @param unlocked which slots are open, entry {@code i} for slot {@code i}
 * @param movement the movement
 * @param stats    the accumulated mount stats
 */
public record Loadout(int level, List<AbilitySpec> slots, boolean[] unlocked,
                      MovementSpec movement, StatBonuses stats) {

    public Loadout {
        // List.copyOf takes a snapshot and refuses null elements.
        slots = List.copyOf(slots);
        // The array is cloned so the caller's later writes can't change this record. A null array
        // throws here.
        unlocked = unlocked.clone();
        Objects.requireNonNull(movement, "movement");
        Objects.requireNonNull(stats, "stats");
        if (slots.size() != unlocked.length) {
            throw new IllegalArgumentException("one lock flag per slot");
        }
    }

    /**
     * @return the lock flags, entry {@code i} for slot {@code i}; a copy
     */
    public boolean[] unlocked() {
        // The array is cloned again on the way out, since arrays stay writable.
        return unlocked.clone();
    }

    /**
     * @param slot the slot's index
     * @return whether it's open at this level
     */
    public boolean isUnlocked(int slot) {
        // A slot outside 0 to size - 1 throws ArrayIndexOutOfBoundsException.
        return unlocked[slot];
    }

    @Override
    public boolean equals(Object other) {
        // This is overridden because a record's own equals would compare the array by reference.
        return other instanceof Loadout that
                && level == that.level
                && slots.equals(that.slots)
                && Arrays.equals(unlocked, that.unlocked)
                && movement.equals(that.movement)
                && stats.equals(that.stats);
    }

    // Arrays.hashCode, to match equals, which compares the flags by content.
    @Override
    public int hashCode() {
        return Objects.hash(level, slots, Arrays.hashCode(unlocked), movement, stats);
    }

    @Override
    public String toString() {
        // Arrays.toString shows the flags themselves rather than the array's identity.
        return "Loadout[level=" + level + ", slots=" + slots + ", unlocked=" + Arrays.toString(unlocked)
                + ", movement=" + movement + ", stats=" + stats + "]";
    }

    /**
     * The ability power factor of the accumulated stats.
     *
     * @return the stats' factor for {@link MountStat#ABILITY_POWER}
     */
    public double abilityPower() {
        return stats.factor(MountStat.ABILITY_POWER);
    }
}

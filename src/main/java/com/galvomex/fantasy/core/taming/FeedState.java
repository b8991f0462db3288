package com.galvomex.fantasy.core.taming;

/**
 * Read-only snapshot of a live animal for {@link Feeding#feed}.
 *
 * @param tame      tamed state
 * @param age       age ticks: negative = baby (growing), 0 = adult
 * @param inLove    whether the animal is currently in love
 * @param health    current health
 * @param maxHealth maximum health in the same unit
 * @param temper    the animal's current temper
 */
public record FeedState(boolean tame, int age, boolean inLove, float health, float maxHealth, int temper) {

    /** @return whether the animal is a baby (negative age ticks) */
    public boolean baby() {
        // Only negative ages are babies. Age 0 and any positive age count as not growing.
        return age < 0;
    }

}

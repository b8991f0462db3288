package com.galvomex.fantasy.core.taming;

import com.galvomex.fantasy.core.math.Rng;

/**
 * Temper taming: while a wild animal is ridden, a check now and then decides
 * whether it accepts the rider (more likely the higher its temper) or bucks.
 * A buck still raises the temper a little.
 */
public final class TemperTaming {

    /** On average one ride tick in this many resolves to tamed or bucked. */
    public static final int CHECK_BOUND = 50;

    /** Temper a failed ride (a buck) still builds at base speed. */
    public static final int TEMPER_PER_FAILED_RIDE = 5;

    /** What a ride tick does to the animal. */
    public enum RideResult {
        /** No check this tick. */
        CONTINUE,
        /** The animal accepted the rider this tick. */
        TAMED,
        /** The check failed — the rider is thrown off. */
        BUCKED
    }

    private TemperTaming() {
    }

    /**
     * One ride tick with the default {@link #CHECK_BOUND}.
     *
     * @param temper     the animal's current temper
     * @param maxTemper  its ceiling
     * @param rng        the random source
     * @return whether the rider stays, is bucked, or has tamed the animal
     */
    public static RideResult tick(int temper, int maxTemper, Rng rng) {
        return tick(temper, maxTemper, CHECK_BOUND, rng);
    }

    /**
     * One ride tick: with chance {@code 1 / checkBound} the ride resolves.
     *
     * @param temper     the animal's current temper
     * @param maxTemper  its ceiling
     * @param checkBound one tick in this many resolves; 1 or more
     * @param rng        the random source
     * @return whether the rider stays, is bucked, or has tamed the animal
     */
    public static RideResult tick(int temper, int maxTemper, int checkBound, Rng rng) {
        // The bound is checked before any draw, so a bad value throws instead of reaching the Rng.
        if (checkBound < 1) {
            throw new IllegalArgumentException(
                    "checkBound must be >= 1 but was " + checkBound);
        }
        // Only one draw in checkBound resolves. At the default 50, about 2 ticks in 100 lead to
        // tamed or bucked.
        if (rng.nextInt(checkBound) != 0) {
            return RideResult.CONTINUE;
        }
        return resolve(temper, maxTemper, rng);
    }

    /**
     * Resolves a ride: tamed with chance {@code temper / maxTemper}, else
     * bucked. A ceiling of 0 or less always bucks.
     *
     * @param temper    the animal's current temper
     * @param maxTemper its ceiling
     * @param rng       the random source
     * @return tamed or bucked
     */
    public static RideResult resolve(int temper, int maxTemper, Rng rng) {
        // The short-circuit skips the draw when the ceiling is not positive. With temper 30 and
        // ceiling 100, the ride tames with chance 30 in 100.
        return maxTemper > 0 && rng.nextInt(maxTemper) < temper
                ? RideResult.TAMED : RideResult.BUCKED;
    }

    /**
     * The temper after a buck at base speed.
     *
     * @param temper    the animal's current temper
     * @param maxTemper its ceiling
     */
    public static int temperAfterBuck(int temper, int maxTemper) {
        return temperAfterBuck(temper, maxTemper, 1.0);
    }

    /**
     * The temper after a buck: {@link #TEMPER_PER_FAILED_RIDE} scaled by
     * {@code speed}, clamped into [0, maxTemper].
     *
     * @param temper    the animal's current temper
     * @param maxTemper its ceiling
     * @param speed     gain multiplier
     */
    public static int temperAfterBuck(int temper, int maxTemper, double speed) {
        // The gain is clamped at the ceiling: temper 98, ceiling 100 and a gain of 5 give 100.
        return Feeding.clamp(temper + scaledGain(TEMPER_PER_FAILED_RIDE, speed), maxTemper);
    }

    /**
     * A gain scaled by {@code speed} and rounded; a positive gain never
     * drops below 1, and a gain of 0 or less is returned unchanged.
     */
    public static int scaledGain(int gain, double speed) {
        // A positive gain is rounded, then raised to at least 1. Gain 5 gives 10 at speed 2 and 1
        // at speed 0.05 (0.25 rounds to 0). Zero or negative speed also gives 1.
        return gain <= 0 ? gain : (int) Math.max(1L, Math.round(gain * speed));
    }

}

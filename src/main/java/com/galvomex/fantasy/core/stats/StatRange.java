package com.galvomex.fantasy.core.stats;

import com.galvomex.fantasy.core.math.Rng;

/**
 * A {@code [min, max]} range for one stat. A fixed stat is simply a range with
 * {@code min == max}.
 */
public record StatRange(double min, double max) {

    public StatRange {
        // NaN and infinite bounds are rejected. min equal to max is allowed and makes a fixed
        // range.
        if (!Double.isFinite(min) || !Double.isFinite(max)) {
            throw new IllegalArgumentException("Stat range must be finite: [" + min + ", " + max + "]");
        }
        if (min > max) {
            throw new IllegalArgumentException("Stat range min " + min + " exceeds max " + max);
        }
    }

    public static StatRange of(double min, double max) {
        return new StatRange(min, max);
    }

    /** A degenerate range: the stat is the same for every creature of the archetype. */
    public static StatRange fixed(double value) {
        return new StatRange(value, value);
    }

    public boolean isFixed() {
        return min == max;
    }

    public double clamp(double value) {
        return value < min ? min : Math.min(value, max);
    }

    /** Rolls a magnitude inside the range. Draws nothing for an {@link #isFixed() isFixed} range. */
    public double roll(Rng rng) {
        // The clamp keeps rounding in min + u·(max − min) from landing past max. A fixed range
        // draws nothing, leaving later draws unchanged.
        return isFixed() ? min : clamp(min + rng.nextDouble() * (max - min));
    }
}

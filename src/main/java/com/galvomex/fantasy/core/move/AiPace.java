package com.galvomex.fantasy.core.move;

/**
 * A pace factor for AI movement: how many times slower than {@link #REFERENCE} a speed is.
 */
public final class AiPace {

    /** The speed, in blocks per tick, at and above which the factor is 1. */
    public static final double REFERENCE = 0.25;

    /** The largest factor. */
    public static final double MAX = 3.0;

    private AiPace() {
    }

    /**
     * {@code REFERENCE / speed}, capped at {@link #MAX}; 1 for a speed that is not positive or is
     * at least the reference.
     */
    public static double of(final double averageBlocksPerTick) {
        // The negated test also sends NaN to 1.
        if (!(averageBlocksPerTick > 0.0) || averageBlocksPerTick >= REFERENCE) {
            return 1.0;
        }
        // For example, 0.125 gives 2, and 0.05 would give 5 but is capped to 3.
        return Math.min(MAX, REFERENCE / averageBlocksPerTick);
    }
}

package com.galvomex.fantasy.core.quest;

/**
 * How fast {@code dialogue} prints itself out, in characters per tick.
 */
public enum TextSpeed {

    /** One character a tick. */
    SLOW(1.0),
    /** Two characters a tick. */
    NORMAL(2.0),
    /** Four characters a tick. */
    FAST(4.0),
    /** Shown whole at once. */
    INSTANT(Double.POSITIVE_INFINITY);

    private final double charactersPerTick;

    TextSpeed(double charactersPerTick) {
        this.charactersPerTick = charactersPerTick;
    }

    /**
     * How many characters of a {@code length}-long line are visible {@code ticks} after drawing began.
     *
     * <p>Clamped both ways: never more than {@code length}, never below zero.
     */
    public int shown(double ticks, int length) {
        // Without this early return, tick 0 gives 0 * infinity = NaN, which casts to 0 and would
        // show nothing.
        if (Double.isInfinite(charactersPerTick)) {
            return length;
        }
        // NORMAL at 2.6 ticks on a 10-long line shows floor(5.2) = 5; negative ticks show 0.
        return (int) Math.max(0, Math.min(length, Math.floor(ticks * charactersPerTick)));
    }
}

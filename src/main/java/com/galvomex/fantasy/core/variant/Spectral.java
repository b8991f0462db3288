package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.json.JsonObjectReader;

/**
 * Translucency of a look: a base opacity plus a shimmer that oscillates over time.
 */
public record Spectral(double opacity, double shimmer) {

    /** Translucency floor: a spectral beast is see-through, never invisible. */
    public static final double MIN_OPACITY = 0.25;

    /** Shimmer ceiling (in alpha units). */
    public static final double MAX_SHIMMER = 0.3;

    public Spectral {
        // The check is negated so that NaN, which fails every comparison, is rejected too.
        if (!(opacity >= MIN_OPACITY && opacity <= 1)) {
            throw new IllegalArgumentException("opacity must be in [" + MIN_OPACITY + ", 1] but was " + opacity);
        }
        if (!(shimmer >= 0 && shimmer <= MAX_SHIMMER)) {
            throw new IllegalArgumentException("shimmer must be in [0, " + MAX_SHIMMER + "] but was " + shimmer);
        }
    }

    /** Angular rates (per tick) of the two shimmer waves; mismatched so the sum never settles into a plain beat. */
    private static final double SLOW = 0.055;
    private static final double QUICK = 0.173;

    /**
     * The alpha at {@code ticks}, clamped to [{@link #MIN_OPACITY}, 1]. {@code seed} offsets the
     * phase so that organisms sharing a look do not shimmer in unison.
     */
    public float alpha(double ticks, int seed) {
        // Golden-ratio spread of the seed, turned into a phase in radians.
        double phase = (seed * 0.618034) % 1.0 * Math.PI * 2;
        // The wave weights sum to 1, so wind stays in [-1, 1] and alpha swings by at most shimmer
        // around opacity. For example, opacity 0.3 with shimmer 0.3 spans 0.0 to 0.6 and is then
        // clamped up to 0.25.
        double wind = 0.65 * Math.sin(ticks * SLOW + phase) + 0.35 * Math.sin(ticks * QUICK + phase * 1.7);
        return (float) Math.max(MIN_OPACITY, Math.min(1, opacity + shimmer * wind));
    }

    static Spectral parse(JsonObjectReader reader) {
        // The defaults and bounds match the constructor's ranges: fully opaque and no shimmer when
        // the key is left out.
        double opacity = reader.number("opacity", 1, MIN_OPACITY, 1);
        double shimmer = reader.number("shimmer", 0, 0, MAX_SHIMMER);
        // Called only after every key has been read.
        reader.finish();
        return new Spectral(opacity, shimmer);
    }
}

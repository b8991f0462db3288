package com.galvomex.fantasy.core.math;

/**
 * Camera shake as pure math: yaw, pitch and roll offsets from a strength and elapsed ticks.
 *
 * <p>Each axis sums two sines of different frequencies and phase, so the axes do not move in
 * lockstep. The {@link #MAX_YAW}/{@link #MAX_PITCH}/{@link #MAX_ROLL} values cap each axis.
 */
public final class CameraShake {

    /** Largest yaw offset, degrees either side. */
    public static final float MAX_YAW = 1.6f;

    /** Largest pitch offset, degrees either side. */
    public static final float MAX_PITCH = 1.3f;

    /** Largest roll offset, degrees either side. */
    public static final float MAX_ROLL = 2.4f;

    private static final double TWO_PI = Math.PI * 2.0;

    private CameraShake() {
        // pure maths
    }

    /**
     * The shake right now.
     *
     * @param strength shake strength, clamped to {@code 0..1}
     * @param ticks elapsed ticks, the phase of every sine
     * @return the yaw, pitch and roll offsets to add to the view; none at zero strength or for
     *     non-finite ticks
     */
    public static Offsets at(final double strength, final double ticks) {
        // The clamp keeps a strength above 1 from shaking harder than the caps.
        final double level = Math.max(0.0, Math.min(1.0, strength));
        if (level == 0.0 || !Double.isFinite(ticks)) {
            return Offsets.NONE;
        }
        // Quadratic ramp, shared by every axis.
        final double amount = level * level;
        // At 20 ticks a second, the wave frequencies are in cycles per second.
        final double seconds = ticks / 20.0;
        // Each wave stays within -1..1, so every axis stays within its MAX value.
        return new Offsets(
                (float) (MAX_YAW * amount * wave(seconds, 7.3, 11.9, 0.0)),
                (float) (MAX_PITCH * amount * wave(seconds, 8.7, 14.3, 0.37)),
                (float) (MAX_ROLL * amount * wave(seconds, 5.1, 9.7, 0.71)));
    }

    /** One axis: a slow and a fast sine, 0.65/0.35 blended, with a phase offset. */
    private static double wave(final double seconds, final double slow, final double fast,
            final double phase) {
        // The weights 0.65 and 0.35 sum to 1, which bounds the wave to -1..1. The fast sine's
        // phase is scaled by 1.7 so the two sines of one axis do not start together.
        return 0.65 * Math.sin(TWO_PI * (slow * seconds + phase))
                + 0.35 * Math.sin(TWO_PI * (fast * seconds + phase * 1.7));
    }

    /**
     * The offsets the shake adds to the view's yaw, pitch and roll, in degrees.
     */
    public record Offsets(float yaw, float pitch, float roll) {

        /** No shake at all. */
        public static final Offsets NONE = new Offsets(0f, 0f, 0f);

        /** Whether every offset is zero. */
        public boolean isNone() {
            // An exact comparison is fine here because NONE is built from literal zeros.
            return yaw == 0f && pitch == 0f && roll == 0f;
        }
    }
}

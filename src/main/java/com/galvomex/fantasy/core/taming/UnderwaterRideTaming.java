package com.galvomex.fantasy.core.taming;

/**
 * Riding a mount underwater as taming progress — stateless and platform-free.
 *
 * <p>Losing the water, or the rider running out of air while submerged, cancels the
 * progress outright; at the surface it is kept but does not grow.
 */
public final class UnderwaterRideTaming {

    /** What a ticking step decided. */
    public enum Result {
        /** No progress this tick; the count is kept. */
        CONTINUE,
        /** Progress was made, taming not reached yet. */
        PROGRESS,
        /** Full progress: the creature is tamed this tick. */
        TAMED,
        /** Progress cancelled and reset to zero. */
        THROWN
    }

    /** New progress after one tick, plus the outcome. */
    public record Step(Result result, int progressTicks) { }

    /**
     * Only static use; no instances.
     */
    private UnderwaterRideTaming() {
    }

    /**
     * Advances taming by exactly one tick.
     *
     * @param progressTicks credited ticks so far
     * @param requiredTicks ticks needed for a full tame
     * @param mountInWater true while the mount is touching water at all
     * @param mountUnderwater true while the mount is submerged; only then must the
     *     rider's own air be checked
     * @param riderHasAir true while the rider is not suffocating
     */
    public static Step tick(int progressTicks, int requiredTicks, boolean mountInWater,
                            boolean mountUnderwater, boolean riderHasAir) {
        // Order matters. Leaving the water is checked first, and the rider's air only while
        // submerged, so surfacing pauses progress even when the rider has no air.
        if (!mountInWater) {
            return new Step(Result.THROWN, 0); // mount on dry land — progress cancelled
        }
        if (!mountUnderwater) {
            return new Step(Result.CONTINUE, progressTicks); // surface: pause, keep
        }
        if (!riderHasAir) {
            return new Step(Result.THROWN, 0); // rider out of air — progress cancelled
        }
        // There is no cap: 99 of 100 becomes 100 and TAMED. A requiredTicks of 0 or less tames on
        // the first submerged tick.
        int next = progressTicks + 1;
        return next >= requiredTicks
                ? new Step(Result.TAMED, next) : new Step(Result.PROGRESS, next);
    }
}

package com.galvomex.fantasy.core.whistle;

/**
 * The rule for a tame told to stay: how far it may drift from its spot,
 * when it is walked back, how far it may chase, and when the spot counts
 * as left behind. Plain geometry with no engine types.
 */
public record StayTether(int radius) {

    /** How often a staying tame is checked, in ticks. */
    public static final int CHECK_TICKS = 20;

    /** How often a walk back is re-pathed, in ticks. */
    public static final int REPATH_TICKS = 20;

    /** Re-paths in a row without headway before a walk back counts as stuck. */
    public static final int STUCK_REPATHS = 3;

    /** How much closer a walk back must get to count as headway. */
    static final double HEADWAY = 0.5;

    /** Slack past the radius before the tame is walked back. */
    static final double REACH_SLACK = 1.5;

    /** The least slack past the radius within which it may chase. */
    static final double BREAK_SLACK = 6.0;

    /** Slack past the break-away distance before the spot counts as moved away from. */
    static final double MOVED_SLACK = 16.0;

    /** The smallest settle distance. */
    static final double LEAST_SETTLE = 1.0;

    public StayTether {
        // A radius of zero is allowed; reach() is then 1.5 and settle() 1.0.
        if (radius < 0) {
            throw new IllegalArgumentException("a stay radius is never negative: " + radius);
        }
    }

    /** What a staying tame is asked to do this beat. */
    public enum Pull {
        /** Within reach; nothing to do. */
        NONE,
        /** Drifted out of reach; walk it back. */
        RETURN,
        /** Past the break-away distance. */
        BREAK_OFF,
        /** So far away, or unmeasurable, that the spot counts as moved away from. */
        MOVED
    }

    /** How far it may drift before it is walked back. */
    public double reach() {
        // Radius 4 gives a reach of 5.5 and a settle of 2.0.
        return radius + REACH_SLACK;
    }

    /** Twice the radius, or six past it, whichever is more. */
    public double breakAway() {
        // Radius 4 gives max(8, 10) = 10 and moved 26; radius 10 gives max(20, 16) = 20 and moved
        // 36. Six past wins below a radius of 6.
        return Math.max(radius * 2.0, radius + BREAK_SLACK);
    }

    /** Past this the spot counts as moved away from. */
    public double moved() {
        return breakAway() + MOVED_SLACK;
    }

    /** Half the radius, at least one block. */
    public double settle() {
        return Math.max(radius / 2.0, LEAST_SETTLE);
    }

    /** What to do this beat, given the squared distance from the spot. */
    public Pull judge(double distanceSqr) {
        // Squared distances are compared, so no square root is taken. NaN fails every comparison,
        // so it passes this line and the isNaN test sends it to MOVED.
        if (distanceSqr <= square(reach())) return Pull.NONE;
        if (distanceSqr > square(moved()) || Double.isNaN(distanceSqr)) return Pull.MOVED;
        return distanceSqr > square(breakAway()) ? Pull.BREAK_OFF : Pull.RETURN;
    }

    /** True while within the break-away distance. */
    public boolean mayChase(double distanceSqr) {
        // A NaN distance never counts as within chasing range.
        return distanceSqr <= square(breakAway());
    }

    /** True when within the {@link #settle} distance of its spot. */
    public boolean settled(double distanceSqr) {
        return distanceSqr <= square(settle());
    }

    private static double square(double blocks) {
        return blocks * blocks;
    }

    /** Tracks a walk back and tells when it has stopped getting closer. */
    public static final class Return {
        private double closest = Double.POSITIVE_INFINITY;
        private int idle;

        /** For a walk newly started. */
        public void reset() {
            closest = Double.POSITIVE_INFINITY;
            idle = 0;
        }

        /**
         * True once {@link #STUCK_REPATHS} checks in a row have not got
         * closer by at least {@link #HEADWAY}.
         */
        public boolean stuck(double distance) {
            // closest starts at infinity, so the first finite distance always counts as headway.
            // From closest 10, a distance of 9.6 is not headway; 9.4 is.
            if (distance < closest - HEADWAY) {
                closest = distance;
                idle = 0;
                return false;
            }
            // idle keeps counting, so once stuck this stays true until reset or real headway.
            return ++idle >= STUCK_REPATHS;
        }
    }
}

package com.galvomex.fantasy.core.math;

import java.util.Locale;

/**
 * The way to a target: horizontal distance, vertical rise, the compass octant of the heading and
 * the octant of the turn relative to where the viewer is looking.
 */
public record Bearing(double distance, double rise, Compass compass, Turn turn) {

    /** The eight compass octants, in the order of increasing yaw. */
    public enum Compass {
        SOUTH, SOUTH_WEST, WEST, NORTH_WEST, NORTH, NORTH_EAST, EAST, SOUTH_EAST;

        /** The lowercase name, for lookup keys. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The way to turn, relative to the viewer's facing, in eight octants.
     */
    public enum Turn {
        AHEAD("\u2191"),            // ↑
        AHEAD_RIGHT("\u2197"),      // ↗
        RIGHT("\u2192"),            // →
        BEHIND_RIGHT("\u2198"),     // ↘
        BEHIND("\u2193"),           // ↓
        BEHIND_LEFT("\u2199"),      // ↙
        LEFT("\u2190"),             // ←
        AHEAD_LEFT("\u2196");       // ↖

        private final String arrow;

        Turn(final String arrow) {
            this.arrow = arrow;
        }

        /** The arrow character for this turn. */
        public String arrow() {
            return arrow;
        }
    }

    /**
     * The bearing of an offset as seen by a viewer with the given yaw.
     *
     * <p>With no horizontal offset the heading falls back to the viewer's yaw, so the turn reads
     * ahead.
     */
    public static Bearing of(final double dx, final double dy, final double dz,
                              final double viewerYaw) {
        final double range = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 points along +Z and grows toward -X. This is why SOUTH comes first in Compass.
        final double worldYaw = range < COLLAPSED
                ? viewerYaw
                : Math.toDegrees(Math.atan2(-dx, dz));
        // The octant index follows the declaration order of Compass, so reordering the constants
        // changes every heading.
        final Compass compass = Compass.values()[octant(worldYaw)];
        // The relative angle wraps through floorMod. For example, -45 degrees gives octant 7,
        // which is AHEAD_LEFT.
        final Turn turn = Turn.values()[octant(worldYaw - viewerYaw)];
        return new Bearing(range, dy, compass, turn);
    }

    /** Below this horizontal distance an offset has no heading. */
    private static final double COLLAPSED = 1.0e-6;

    /**
     * Which of the eight 45-degree octants an angle falls in, each centred on a multiple of 45
     * degrees. A non-finite angle answers 0.
     */
    static int octant(final double degrees) {
        if (!Double.isFinite(degrees)) return 0;
        // The +0.5 centres each octant on a multiple of 45. For example, 22.4 gives 0, 22.5 gives
        // 1, and 350 gives 8, which wraps to 0.
        return Math.floorMod((int) Math.floor(degrees / 45.0 + 0.5), 8);
    }

    /**
     * The compass degree of an offset: {@code 0} = north (world {@code -Z}), clockwise.
     * A zero offset answers {@code 0}.
     */
    public static double degrees(final double dx, final double dz) {
        if (dx * dx + dz * dz < 1.0e-12) {
            return 0.0;
        }
        // The +180 turns a yaw, where 0 is +Z, into a compass degree, where 0 is -Z.
        return wrap(Math.toDegrees(Math.atan2(-dx, dz)) + 180.0);
    }

    /**
     * The compass degree a yaw faces, in the same clockwise range as {@link #degrees}.
     */
    public static double facing(final double yaw) {
        return wrap(yaw + 180.0);
    }

    /**
     * The signed turn from {@code from} to {@code to}, folded into {@code -180..180}.
     */
    public static double turn(final double from, final double to) {
        final double delta = wrap(to - from);
        // Exactly 180 reads as -180. For example, from 350 to 10 gives wrap(-340) = 20.
        return delta >= 180.0 ? delta - 360.0 : delta;
    }

    private static double wrap(final double degrees) {
        // A non-finite input maps to 0 so that NaN never reaches a caller.
        if (!Double.isFinite(degrees)) return 0.0;
        // The remainder keeps the sign of the input, so -30 stays -30 here and is lifted to 330.
        final double wrapped = degrees % 360.0;
        if (wrapped < 0.0) return wrapped + 360.0;
        return wrapped >= 360.0 ? 0.0 : wrapped;
    }
}

package com.galvomex.fantasy.core.whistle;

/**
 * Where a follower stands relative to its master: close while he walks,
 * off to the side while he stands, backing off when too close, and coming
 * round behind when it is ahead of a moving master. Plain geometry with no
 * engine types.
 *
 * <p>Everything is measured in blocks along the ground; height is not
 * considered.
 */
public record FollowHeel(double width, double playerWidth) {

    /** Ticks between re-paths while following. */
    public static final int REPATH_TICKS = 10;

    /** The spare room kept between master and follower. */
    static final double GAP = 2.0;

    /** The room left around the master before the follower backs off. */
    static final double PERSONAL = 1.0;

    /** How far past the heel a follower may fall behind a standing master before catching up. */
    static final double STANDING_SLACK = 3.0;

    /** How far past the heel a follower may fall behind a moving master before catching up. */
    static final double MOVING_SLACK = 1.0;

    /**
     * How far along the master's heading, per block of ground distance, the
     * follower must be to count as in front of him.
     */
    static final double IN_FRONT = 0.25;

    /** How far round from dead behind the follower is set when getting behind. */
    static final double ROUND_ANGLE = Math.toRadians(60.0);

    /** The speed at which the master counts as moving. */
    public static final double MOVING = 0.5;

    public FollowHeel {
        // Written as a negated test so that a NaN size is refused too; playerWidth may be zero,
        // width may not.
        if (!(width > 0 && playerWidth >= 0)) {
            throw new IllegalArgumentException(
                    "sizes are positive: " + width + ", " + playerWidth);
        }
    }

    /** Where the mount should go next beat. */
    public enum Move {
        /** Near enough; stand. */
        STAND,
        /** Too far behind; close the gap. */
        CATCH_UP,
        /** Too close to its master; give ground. */
        BACK_OFF,
        /** Ahead of a moving master; come round behind him. */
        GET_BEHIND
    }

    /** The distance kept from the master. */
    public double heel() {
        // With width 1.4 and playerWidth 0.6, reaches() is 1.0, so heel is 3.0, personal 2.0 and
        // far 6.0.
        return GAP + reaches();
    }

    /** Closer than this, the follower backs off. */
    public double personal() {
        return PERSONAL + reaches();
    }

    /** The distance past which the follower catches up. */
    public double far() {
        return heel() + STANDING_SLACK;
    }

    /** Half of the two widths added together. */
    private double reaches() {
        return (width + playerWidth) / 2;
    }

    /** What the follower should do this beat. */
    public Move judge(double dx, double dz, double distance, double velX, double velZ) {
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Any nonzero velocity counts as moving here, however slow.
        boolean moving = velX != 0 || velZ != 0;
        // Catching up is tested first, so a distant follower is never told to back off. The
        // caller's distance may differ from the flat one. In the example above, a moving master is
        // caught up with past 4.0 flat blocks, but a standing one only past 6.0.
        if (distance > far() || (moving && flat > heel() + MOVING_SLACK)) {
            return Move.CATCH_UP;
        }
        // personal() is always above 1, so past this line flat is above zero and the division
        // below never divides by zero.
        if (flat < personal()) return Move.BACK_OFF;
        // Ahead of a moving master: come round behind him.
        if (moving && (dx * velX + dz * velZ) / flat > IN_FRONT) return Move.GET_BEHIND;
        return Move.STAND;
    }

    /**
     * Where to send the follower this beat, as an offset from the master's
     * feet on flat ground, turned by {@code side} radians.
     *
     * @param facingX the follower's look direction, used when it stands
     *     right on top of a still master
     */
    public double[] spot(Move move, double dx, double dz, double velX, double velZ,
                         double facingX, double facingZ, double side) {
        double back;
        double right;
        if (velX == 0 && velZ == 0) {
            // A master standing still: keep the follower on its own side of him.
            double length = Math.sqrt(dx * dx + dz * dz);
            // Below this the offset gives no usable direction, so the follower's look decides
            // instead.
            if (length > 1.0e-3) {
                back = dx / length;
                right = dz / length;
            } else {
                // Right on top of him: go the way opposite its look.
                double own = Math.sqrt(facingX * facingX + facingZ * facingZ);
                // With no look direction either, the spot falls on the +x side.
                back = own > 1.0e-6 ? -facingX / own : 1.0;
                right = own > 1.0e-6 ? -facingZ / own : 0.0;
            }
        } else {
            back = -velX;
            right = -velZ;
            if (move == Move.GET_BEHIND) {
                // Swing the spot round by ROUND_ANGLE, the way decided by
                // which side of the heading the follower is on.
                double left = velX * dz - velZ * dx;
                double side1 = Math.signum(left);
                // A positive left gives -60°, a negative one +60°.
                double angle = -(side1 == 0 ? 1 : side1) * ROUND_ANGLE;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                // A plain rotation of (back, right) by angle.
                double swungBack = back * cos - right * sin;
                double swungRight = back * sin + right * cos;
                back = swungBack;
                right = swungRight;
            }
        }
        // The final turn by side, then scaled to heel(). For a still master with the follower at
        // (2, 0), side 0 and heel 3.0 give (3.0, 0.0); side π/2 gives (0.0, 3.0).
        double turn = Math.cos(side);
        double mirror = Math.sin(side);
        double reach = heel();
        return new double[] {
                (back * turn - right * mirror) * reach,
                (back * mirror + right * turn) * reach
        };
    }
}

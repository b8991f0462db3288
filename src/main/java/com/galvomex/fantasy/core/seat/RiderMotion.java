package com.galvomex.fantasy.core.seat;

import com.galvomex.fantasy.core.math.Quat;
import com.galvomex.fantasy.core.math.Vec3;

/**
 * How much of the mount's motion reaches the rider at a seat: {@code follow} scales the seat's
 * own motion, {@code sway} scales the rider's sway.
 */
public record RiderMotion(double follow, double sway) {

    /** Full share of both motions. */
    public static final RiderMotion DEFAULT = new RiderMotion(1.0, 1.0);
    /** The most either share may be. */
    public static final double MAX_SHARE = 2.0;
    /** The largest offset a composed motion may carry. */
    public static final double MAX_SHIFT = 1.5;
    /** The largest rotation a composed motion may carry, radians. */
    public static final double MAX_TURN = Math.toRadians(70);

    /** The share of the world's tilt passed on to the camera as roll. */
    public static final double CAMERA_ROLL_SHARE = 0.5;

    /** The most the camera is rolled, degrees. */
    public static final double MAX_CAMERA_ROLL = 6;

    public RiderMotion {
        // Written as a negated range test so NaN shares are rejected too.
        if (!(follow >= 0 && follow <= MAX_SHARE && sway >= 0 && sway <= MAX_SHARE)) {
            throw new IllegalArgumentException("rider motion shares must be within 0..2.0: " + follow + ", " + sway);
        }
    }

    /**
     * Combines the seat's motion and the sway, each scaled by its share and by {@code strength}
     * (clamped to 0..1), and limits the result.
     */
    public SeatMotion compose(SeatMotion seat, SeatMotion swaying, double strength) {
        double share = Math.max(0, Math.min(1, strength));
        if (share == 0) {
            return SeatMotion.NONE;
        }
        // With shares up to 2.0 the sum can exceed the limits, so it is limited after combining.
        return seat.scaled(follow * share).plus(swaying.scaled(sway * share))
                .limited(RiderMotion.MAX_SHIFT, RiderMotion.MAX_TURN);
    }

    /**
     * The camera roll in degrees: how far the turned world's up tips toward the camera's right
     * at {@code viewYawDegrees}, scaled and clamped.
     */
    public static double cameraRoll(Quat worldTurn, double viewYawDegrees) {
        Vec3 up = worldTurn.rotate(new Vec3(0, 1, 0));
        double rad = Math.toRadians(viewYawDegrees);
        // The up vector's component along the camera's horizontal right axis, (−cos, 0, −sin) of
        // the view yaw.
        double right = -up.x() * Math.cos(rad) - up.z() * Math.sin(rad);
        // Clamped before asin because rounding can push the value just past ±1. Example: 0.5 gives
        // asin 30°, times 0.5 is 15°, then the roll is clamped to 6°.
        double degrees = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, right)))) * CAMERA_ROLL_SHARE;
        return Math.max(-MAX_CAMERA_ROLL, Math.min(MAX_CAMERA_ROLL, degrees));
    }
}

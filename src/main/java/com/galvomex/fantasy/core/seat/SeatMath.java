package com.galvomex.fantasy.core.seat;

import com.galvomex.fantasy.core.math.Vec3;

/**
 * Conversions between a seat's model space, the mount-local offset, and world space.
 */
public final class SeatMath {

    /**
     * The hip pivot used by {@link #reared}: a fraction of the mount's height up, and a
     * fraction of its width behind the origin.
     */
    static final double HIP_HEIGHT = 0.65;
    /**
     * The pivot sits at 0.65 of the height up and 0.36 of the width towards -Z.
     */
    static final double HIP_BEHIND = 0.36;

    private SeatMath() {
    }

    /**
     * The world position of a seated rider: the seat scaled, rotated by the mount's yaw,
     * and added to the mount's position.
     */
    public static Vec3 worldPosition(Seat seat, Vec3 mountPos, double mountYaw, double scale) {
        return mountPos.add(localOffset(seat, mountYaw, scale));
    }

    /**
     * The seat's offset from the mount origin, scaled and rotated by the mount's yaw.
     */
    public static Vec3 localOffset(Seat seat, double mountYaw, double scale) {
        // Scales first, then rotates; toModelSpace undoes these steps in reverse order.
        return seat.pos().scale(scale).rotateYaw(mountYaw);
    }

    /**
     * A seat position raised by {@code lift} and pitched about the hip pivot
     * ({@link #HIP_HEIGHT}, {@link #HIP_BEHIND}). Returns the seat unchanged at zero pitch
     * and lift.
     */
    public static Vec3 reared(Vec3 seat, double pitchDegrees, double lift, double width, double height) {
        // This exact-zero shortcut returns the same instance.
        if (pitchDegrees == 0D && lift == 0D) {
            return seat;
        }
        // This rotates about the X axis through the pivot (hipY, hipZ), and lift is added after
        // the rotation. At 90 degrees, a point 1 above the pivot ends up at hipZ - 1 and at pivot
        // height. A point 1 along +Z ends up at hipY + 1.
        double hipY = height * HIP_HEIGHT;
        double hipZ = -width * HIP_BEHIND;
        double y = seat.y() - hipY;
        double z = seat.z() - hipZ;
        double p = Math.toRadians(pitchDegrees);
        double cp = Math.cos(p);
        double sp = Math.sin(p);
        return new Vec3(seat.x(), hipY + z * sp + y * cp + lift, hipZ + z * cp - y * sp);
    }

    /**
     * A world point expressed in a mount's model space: the inverse of
     * {@link #worldPosition}. A non-positive scale leaves the point unscaled.
     */
    public static Vec3 toModelSpace(Vec3 worldPoint, Vec3 mountPos, double mountYaw, double scale) {
        // Undoes worldPosition in reverse: subtract the position, unrotate, then unscale.
        Vec3 relative = worldPoint.subtract(mountPos).rotateYaw(-mountYaw);
        return scale > 0D ? relative.scale(1D / scale) : relative;
    }

    /**
     * A rider's look yaw, clamped to the seat's look limit around the mount's yaw.
     */
    public static float clampLookYaw(Seat seat, float riderYaw, float mountYaw) {
        if (seat.freeLook()) {
            return riderYaw;
        }
        // Signed delta of the look from the body, in [-180, 180).
        float delta = wrapDegrees(riderYaw - mountYaw);
        float clamped = Math.max(-seat.lookYawLimit(), Math.min(seat.lookYawLimit(), delta));
        // Shifts riderYaw instead of returning mountYaw + clamped, so the rider's yaw keeps its
        // own winding. With limit 90, rider 200 and mount 0: delta is -160, clamped to -90, and
        // the result is 270.
        return riderYaw + (clamped - delta);
    }

    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360F;
        if (wrapped >= 180F) {
            wrapped -= 360F;
        }
        if (wrapped < -180F) {
            wrapped += 360F;
        }
        return wrapped;
    }
}

package com.galvomex.fantasy.core.seat;

import com.galvomex.fantasy.core.math.Quat;
import com.galvomex.fantasy.core.math.Vec3;

import java.util.Objects;

/**
 * A rigid transform a mount's movement hands its riders: a translation and a rotation.
 */
public record SeatMotion(Vec3 offset, Quat rotation) {

    /** Motion that moves nothing. */
    public static final SeatMotion NONE = new SeatMotion(Vec3.ZERO, Quat.IDENTITY);

    public SeatMotion {
        Objects.requireNonNull(offset, "offset");
        Objects.requireNonNull(rotation, "rotation");
    }

    /** True when this motion changes nothing. */
    public boolean isNone() {
        // Uses tolerances rather than exact zero, so float residue left by composing still counts
        // as no motion.
        return offset.lengthSquared() < 1.0e-12D && rotation.angle() < 1.0e-6D;
    }

    /**
     * This motion combined with {@code other}: offsets added, rotations composed
     * ({@code other}'s applied after this one's).
     */
    public SeatMotion plus(SeatMotion other) {
        // Renormalising keeps repeated composition from drifting off a unit quaternion.
        return new SeatMotion(
                offset.add(other.offset),
                other.rotation.multiply(rotation).normalize());
    }

    /**
     * This motion dialled to {@code share} of its full effect: the offset scaled and the
     * rotation slerped from identity. A share of zero or less gives {@link #NONE}.
     */
    public SeatMotion scaled(double share) {
        // A share of exactly 1 returns the same instance.
        if (share == 1D) {
            return this;
        }
        if (share <= 0D) {
            return NONE;
        }
        return new SeatMotion(offset.scale(share), Quat.IDENTITY.slerp(rotation, share));
    }

    /**
     * This motion with its offset length capped at {@code maxOffset} and its rotation
     * angle capped at {@code maxAngle}. Returns this motion if nothing was capped.
     */
    public SeatMotion limited(double maxOffset, double maxAngle) {
        Vec3 shift = offset.clampLength(maxOffset);
        double angle = rotation.angle();
        // The angle > 0 guard keeps maxAngle / angle from dividing by zero.
        Quat turn = (angle > maxAngle && angle > 0D)
                ? Quat.IDENTITY.slerp(rotation, maxAngle / angle)
                : rotation;
        // This is a reference comparison: a new motion is built only when either part came back as
        // a different object.
        return (shift == offset && turn == rotation) ? this : new SeatMotion(shift, turn);
    }

    /**
     * This body-frame motion recast into the world by the body's {@code orientation}: the
     * offset rotated and the rotation conjugated.
     */
    public SeatMotion toWorld(Quat orientation) {
        // The offset is rotated into the world and the rotation is conjugated by the orientation,
        // so body-frame motion becomes world motion.
        return new SeatMotion(orientation.rotate(offset), rotation.conjugatedBy(orientation).normalize());
    }

    /**
     * Where a point lands under this motion: rotated, then offset.
     */
    public Vec3 move(Vec3 fromSeat) {
        // Rotates first, then offsets, matching how plus composes.
        return offset.add(rotation.rotate(fromSeat));
    }
}

package com.galvomex.fantasy.core.move;

import com.galvomex.fantasy.core.math.Vec3;

/**
 * Pure math for ground riding: movement input, jump power, jump velocity and apex, and air jumps.
 */
public final class GroundModel {

    /** Charge ticks for a full jump. */
    public static final int FULL_CHARGE = 90;

    private GroundModel() {
    }

    /**
     * The travel input from the rider's keys: strafing scaled by the strafe factor, backing up
     * scaled by the backward factor.
     */
    public static Vec3 travelInput(final RiderInput input, final MovementSpec.Ground ground) {
        final double strafe = input.strafe() * ground.strafeFactor();
        // Forward input is kept in full. Only backing up is scaled.
        final double forward = input.forward() > 0.0f
                ? input.forward()
                : input.forward() * ground.backwardFactor();
        return new Vec3(strafe, 0.0, forward);
    }

    /** The jump power for a charge: 0 when uncharged, 1 when fully charged, otherwise 0.4 to 0.8. */
    public static double jumpPower(final int charge) {
        if (charge <= 0) {
            return 0.0;
        }
        // Power jumps from about 0.8 just below a full charge to 1 at FULL_CHARGE.
        if (charge >= FULL_CHARGE) {
            return 1.0;
        }
        // For example, 45 ticks gives 0.4 + 0.2 = 0.6.
        return 0.4 + 0.4 * charge / (double) FULL_CHARGE;
    }

    /**
     * The jump's upward velocity: strength times power times the block's jump factor, plus 0.1 per
     * jump boost level.
     */
    public static double jumpVelocity(final double jumpStrength, final double power,
                                      final double blockJumpFactor, final int jumpBoostLevel) {
        // For example, jump boost 2 adds 0.2 regardless of power.
        final double inject = jumpBoostLevel > 0 ? jumpBoostLevel * 0.1 : 0.0;
        return jumpStrength * power * blockJumpFactor + inject;
    }

    /**
     * The height a jump reaches, tick by tick under gravity and 0.98 drag.
     *
     * <p>Returns {@code 0} when the velocity or gravity is not positive.
     */
    public static double jumpApex(final double velocity, final double gravity) {
        if (velocity <= 0.0 || gravity <= 0.0) {
            return 0.0;
        }
        double apex = 0.0;
        double vertical = velocity;
        // The loop always ends because gravity is positive, so the vertical speed drops each tick.
        // For example, velocity 0.42 with gravity 0.08 reaches about 1.25 blocks over six ticks.
        while (vertical > 0.0) {
            apex += vertical;
            // Gravity is subtracted before the drag is applied. Swapping the order changes the
            // apex.
            vertical = (vertical - gravity) * 0.98;
        }
        return apex;
    }

    /**
     * The forward push of a jump: {@code 0.4} times the power along the facing.
     */
    public static Vec3 jumpForwardBoost(final double power, final float facingYaw) {
        return jumpForwardBoost(power, facingYaw, 1.0);
    }

    /**
     * The forward push of a jump, scaled by {@code leapBoost}.
     */
    public static Vec3 jumpForwardBoost(final double power, final float facingYaw, final double leapBoost) {
        return Vec3.fromYawPitch(facingYaw, 0.0).scale(0.4 * power * leapBoost);
    }

    /**
     * Whether a ground mount in the air may jump again: it has air jumps left since landing.
     */
    public static boolean airJump(final MovementSpec.Ground ground, final MovementMode mode,
                                  final boolean onGround, final int usedSinceLanding) {
        // Zero airJumps never allows one. Only ground mode counts, and the caller resets the count
        // on landing.
        return !onGround && mode == MovementMode.GROUND && usedSinceLanding < ground.airJumps();
    }
}

package com.galvomex.fantasy.core.seat;

import com.galvomex.fantasy.core.math.Quat;
import com.galvomex.fantasy.core.math.Vec3;

/**
 * Springs that turn the mount's motion into the rider's sway: lean from forward speed and
 * surges, bank from turning, and sink from landings.
 */
public final class RiderSway {

    /** A damped spring with hard limits, stepped once per tick. */
    private static final class Spring {
        private double value;
        private double previous;
        private double velocity;

        void kick(double impulse) {
            velocity += impulse;
        }

        void step(double target, double min, double max) {
            // The previous value is kept so at() can interpolate between the last two ticks.
            previous = value;
            // Velocity is updated first and the new velocity moves the value. The stiffness term
            // is OMEGA² = 0.2025 and the damping term is 2·0.5·0.45 = 0.45 per tick; a damping
            // ratio of 0.5 overshoots before settling.
            velocity += -OMEGA * OMEGA * (value - target) - 2 * DAMPING * OMEGA * velocity;
            value += velocity;
            // Stop dead at the limit instead of bouncing off it.
            if (value < min || value > max) {
                value = clamp(value, min, max);
                velocity = 0;
            }
        }

        void reset() {
            value = 0;
            previous = 0;
            velocity = 0;
        }

        /**
         * A partialTick of 0 gives the previous tick's value, and 1 gives the current one.
         */
        double at(float partialTick) {
            return previous + (value - previous) * partialTick;
        }
    }

    static final double OMEGA = 0.45;
    static final double DAMPING = 0.5;

    /** Lean per unit of forward speed, degrees. */
    static final double LEAN_PER_SPEED = 16;
    static final double MAX_LEAN = 9;
    static final double MIN_LEAN = -6;
    /** Lean kick per unit of change in forward speed. */
    static final double SURGE_KICK = 15;

    /** Bank per degree of turn and unit of forward speed. */
    static final double BANK_PER_TURN = 2.2;
    static final double MAX_BANK = 9;

    /** Downward kick per unit of vertical speed change. */
    static final double LANDING_KICK = 0.22;
    static final double MAX_SINK = 0.14;
    static final double MAX_RISE = 0.06;

    /** A heading change this large in one tick is treated as a teleport. */
    static final double TELEPORT_TURN = 90;
    /** So is a speed above this. */
    static final double TELEPORT_SPEED = 3;

    private final Spring lean = new Spring();
    private final Spring bank = new Spring();
    private final Spring sink = new Spring();

    private double lastForward;
    private double lastVertical;
    private double lastYaw;
    private boolean started;

    /**
     * Advances one tick from the mount's velocity (blocks per tick) and its yaw in degrees.
     * While not {@code moving}, lean and bank spring back to zero.
     */
    public void tick(Vec3 velocity, double yawDegrees, boolean moving) {
        // Wrapped into [−180, 180) so turning from 359° to 1° reads as +2, not −358.
        double yawStep = wrapDegrees(yawDegrees - lastYaw);
        lastYaw = yawDegrees;

        double yaw = Math.toRadians(yawDegrees);
        // The speed along the heading (−sin yaw, 0, cos yaw); at yaw 0 this is velocity.z().
        double forward = -Math.sin(yaw) * velocity.x() + Math.cos(yaw) * velocity.z();

        // The first tick, or a non-finite or teleport-like sample, only resets the springs and
        // takes a new baseline.
        boolean sane = velocity.isFinite() && !(velocity.length() > TELEPORT_SPEED)
                && !(Math.abs(yawStep) > TELEPORT_TURN);
        if (!started || !sane) {
            started = true;
            settle(velocity.isFinite() ? forward : 0, velocity.isFinite() ? velocity.y() : 0);
            return;
        }

        // surge and settle are the changes since the last tick, so the baseline has to be stored
        // before the next sample.
        double surge = forward - lastForward;
        double settle = velocity.y() - lastVertical;
        lastForward = forward;
        lastVertical = velocity.y();

        // The kick opposes the change in speed: a surge of 0.1 adds −1.5 to the lean's velocity.
        lean.kick(-surge * SURGE_KICK);
        // The hard limits are 1.5× the target range (±13.5°), so kicks can swing past the target
        // cap but stay bounded.
        lean.step(moving ? clamp(forward * LEAN_PER_SPEED, MIN_LEAN, MAX_LEAN) : 0,
                -MAX_LEAN * 1.5, MAX_LEAN * 1.5);

        // Banking only while moving forward.
        bank.step(moving ? clamp(yawStep * Math.max(0, forward) * BANK_PER_TURN, -MAX_BANK, MAX_BANK) : 0,
                -MAX_BANK * 1.5, MAX_BANK * 1.5);

        // Only an upward change in vertical speed, a landing, kicks the sink downward.
        sink.kick(settle > 0 ? -settle * LANDING_KICK : 0);
        // The limits are uneven: the rider sinks up to 0.14 but rises only 0.06.
        sink.step(0, -MAX_SINK, MAX_RISE);
    }

    /** Resets all springs; the next tick takes a new baseline. */
    public void reset() {
        // With started false, the next tick only re-takes the baseline and produces no kicks.
        started = false;
        lean.reset();
        bank.reset();
        sink.reset();
    }

    /** Resets the springs and takes the given motion as the new baseline. */
    private void settle(double forward, double verticalVelocity) {
        lean.reset();
        bank.reset();
        sink.reset();
        lastForward = forward;
        lastVertical = verticalVelocity;
    }

    /** The sway for this frame, interpolated by {@code partialTick}. */
    public SeatMotion at(float partialTick) {
        // The springs hold degrees; the quaternions need radians.
        double lean = Math.toRadians(this.lean.at(partialTick));
        double bank = Math.toRadians(this.bank.at(partialTick));
        Quat turn = Quat.fromAxisAngle(FRONT, bank).multiply(Quat.fromAxisAngle(LEFT, lean));
        return new SeatMotion(new Vec3(0, sink.at(partialTick), 0), turn);
    }

    private static final Vec3 LEFT = new Vec3(1, 0, 0);
    private static final Vec3 FRONT = new Vec3(0, 0, 1);

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double wrapDegrees(double degrees) {
        // Java's % keeps the sign of the dividend, so both corrections are needed. For example,
        // −350 stays −350 after %, then becomes +10.
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }
}

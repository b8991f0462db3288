package com.galvomex.fantasy.core.move;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.Objects;

/**
 * The one brain for mount movement, fully headless: it never names an Entity or Player and never touches the server
 * API. The mount reads the rider's input and its own {@link Environment}, and writes the returned velocity onto its
 * entity each tick.
 */
public final class MovementController {

    /** Grounded ticks in a row an airborne mount needs before it lands. */
    public static final int LANDING_TICKS = 3;
    /** How long an airborne mount still counts as just leaving the ground. */
    public static final int TAKEOFF_GRACE_TICKS = 20;

    /** Ticks a swim or upright climb is held before it gives way to the ground. See {@link #holdBriefly}. */
    public static final int EXIT_TICKS = 3;

    /** Pitch past which a looking rider in a flying gait dives. */
    public static final double DIVE_PITCH = 30.0;

    /** Downward speed a glide gains per tick. */
    static final double GLIDE_GRAVITY = 0.02;

    /** Share of its horizontal speed a glide keeps each tick. */
    private static final double GLIDE_DRAG = 0.99;

    /** How far a mount must be falling before its wings open on their own. */
    public static final double FALL_GLIDE_HEIGHT = 3.5;

    /** Share of its maximum stamina below which a glide starts to sink faster. */
    static final double TIRED_SHARE = 0.25;

    /** How much faster a fully tired glide sinks, as a share of its normal sink rate. */
    static final double TIRED_SINK = 1.0;

    /** Upward drift for a surface swimmer whose eyes are under water. */
    private static final double BUOYANCY = 0.04;

    public static final double WADE_CLEARANCE = 0.5;

    /** Pitch {@link #heading} tilts to when a keys rider holds jump or descend. */
    static final double KEYS_HEADING_TILT = 30.0;

    private final MovementSpec spec;

    public MovementController(MovementSpec spec) {
        // A null spec fails here with a NullPointerException naming "spec", not later on the first
        // tick.
        this.spec = Objects.requireNonNull(spec, "spec");
    }

    public MovementSpec spec() {
        return spec;
    }

    /**
     * Advances one tick: decides the next mode and updates stamina. Velocity is computed separately by
     * {@link #velocity} so the mount can apply it however its body posts velocity.
     */
    public void tick(MovementState state, Environment env, RiderInput input, boolean takeoffRequest, boolean mayFly) {
        // Track the top of the current fall; standing, floating or clinging to a wall resets it.
        if (standsOrFloats(env) || state.surface() != Surface.FLOOR) {
            // Clearing glideSpent lets the wings open on their own once more in the next fall.
            state.glideSpent(false);
            state.fallTopY(env.y());
        } else {
            // NaN means no top has been recorded yet, so the first falling tick starts it at the
            // current y. The max keeps the peak: a mount that rises before it falls measures from
            // the highest point.
            state.fallTopY(Double.isNaN(state.fallTopY()) ? env.y() : Math.max(state.fallTopY(), env.y()));
        }

        // Leaving a swim or an upright climb is held back a few ticks; see holdBriefly.
        MovementMode next = holdBriefly(state, env, nextMode(state, env, input, takeoffRequest, mayFly));
        state.setMode(next);
        // Runs after setMode, so drain and regen follow the new mode, not the one the tick began
        // in.
        updateStamina(state, env, input);
    }

    /** Whether the mount stands on the ground or floats in water or lava. */
    private static boolean standsOrFloats(Environment env) {
        return env.onGround() || env.inWater() || env.inLava();
    }

    /**
     * Whether a mount in ground mode has fallen far enough that its wings should open on their own. A fall only opens
     * them once until the mount stands or floats again.
     */
    public boolean opensWingsInFall(MovementState state, Environment env) {
        if (!spec.glidesWhenFalling() || state.mode() != MovementMode.GROUND || state.glideSpent()
                || standsOrFloats(env) || state.surface() != Surface.FLOOR) {
            return false;
        }
        // Same top that tick computes, so the answer is the same whether or not tick has already
        // run with this env.
        double top = Double.isNaN(state.fallTopY()) ? env.y() : Math.max(state.fallTopY(), env.y());
        // Height already fallen plus height still to fall. For example, top 70, y 68 and 1.6 above
        // ground gives 3.6, which reaches 3.5 and opens.
        return top - env.y() + env.heightAboveGround() >= FALL_GLIDE_HEIGHT;
    }

    /** Whether a powered or hovering flier has run out of stamina and is only gliding. */
    public boolean stalls(MovementState state) {
        // A glide-mode flier glides by design, so it never counts as stalled.
        return state.mode() == MovementMode.GLIDING && state.stamina() <= 0.0
                && spec.flight().mode() != FlightMode.GLIDE;
    }

    /**
     * Advances a mount's gait while nobody rides it: an ongoing lift-off ends, and a mount that is on the ground
     * again drops out of its airborne mode.
     */
    public void tickUndriven(MovementState state, boolean onGround) {
        // Only an ongoing lift-off is touched. A riderless mount already airborne without one
        // keeps its mode.
        if (state.liftingOff()) {
            state.endLiftOff();
            if (onGround && state.mode().isAirborne()) {
                state.setMode(MovementMode.GROUND);
            }
        }
    }

    /** Whether the mount moves under its own power this tick. A surface crawler off the floor always does. */
    public boolean movesItself(MovementState state, Environment env) {
        if (spec.climb().crawlsSurfaces()) {
            // && binds tighter than ||. On the floor a crawler in CLIMBING is never self-moving;
            // its other modes follow selfPropelled.
            return state.surface() != Surface.FLOOR
                    || state.mode() != MovementMode.CLIMBING && selfPropelled(state.mode(), env);
        }
        return selfPropelled(state.mode(), env);
    }

    /**
     * Whether {@code mode} is actually under the mount's own power: swimming only while in its medium, climbing only
     * while touching a wall, and every other mode as it defines itself.
     */
    public static boolean selfPropelled(MovementMode mode, Environment env) {
        return switch (mode) {
            case SWIMMING_UNDERWATER -> env.inWater();
            case SWIMMING_LAVA -> env.inLava();
            case CLIMBING -> env.horizontalCollision();
            default -> mode.selfPropelled();
        };
    }

    // A swim or an upright climb that would drop to the ground without solid footing is kept for a few ticks first.
    private MovementMode holdBriefly(MovementState state, Environment env, MovementMode next) {
        MovementMode current = state.mode();
        // Staying in the same mode clears the counter, so only consecutive ticks of wanting to
        // leave count.
        if (next == current) {
            state.exitTicks(0);
            return next;
        }
        boolean held = switch (current) {
            case SWIMMING_UNDERWATER, SWIMMING_LAVA, SWIMMING_SURFACE -> true;
            // A surface crawler's climb is not held; only the upright one is.
            case CLIMBING -> !spec.climb().crawlsSurfaces();
            default -> false;
        };
        // Only a drop to GROUND while off the ground is held. Any other switch, or one onto solid
        // footing, happens at once.
        if (held && next == MovementMode.GROUND && !env.onGround()) {
            int gone = state.exitTicks() + 1;
            state.exitTicks(gone);
            // With EXIT_TICKS 3 the old mode is kept on the first two ticks and given up on the
            // third.
            if (gone < EXIT_TICKS) {
                return current;
            }
        }
        return next;
    }

    // Decides the mode for this tick, checked in order of precedence.
    private MovementMode nextMode(MovementState state, Environment env, RiderInput input,
            boolean takeoffRequest, boolean mayFly) {
        MovementMode current = state.mode();
        MovementSpec.Flight flight = spec.flight();
        // A surface crawler stays climbing while it holds a wall or ceiling.
        if (spec.climb().crawlsSurfaces() && state.surface() != Surface.FLOOR) {
            return MovementMode.CLIMBING;
        }

        if (env.inLava() && spec.lava().mode() == LavaMode.SWIM) {
            return MovementMode.SWIMMING_LAVA;
        }

        // A flier that dives swims in water, unless it takes off from the surface or is still airborne above it.
        if (env.inWater() && spec.fliesAndDives()) {
            if (current.isAirborne()) {
                // With its head still above water the flier falls through to the airborne branch,
                // where a diving flier does not splash down.
                if (env.eyesInWater()) {
                    return MovementMode.SWIMMING_UNDERWATER;
                }
            } else {
                // Taking off needs the head above the water.
                boolean rising = input.jump() || takeoffRequest;
                if (rising && mayFly && !env.eyesInWater()) {
                    MovementMode takeoff = takeoff(state, env);
                    // When takeoff refuses, for want of stamina or height, the mount keeps
                    // swimming instead of dropping to the ground.
                    if (takeoff.isAirborne()) return takeoff;
                }
                return MovementMode.SWIMMING_UNDERWATER;
            }
        }

        // An airborne mount skips this and is judged by the landing rules below.
        if (env.inWater() && !current.isAirborne()) {
            // A wading underwater swimmer stays on the ground; only a swimming depth takes to the water.
            return switch (spec.swim().mode()) {
                // This switch has no default, so every swim mode must be listed here.
                case UNDERWATER -> env.wading() ? MovementMode.GROUND : MovementMode.SWIMMING_UNDERWATER;
                case SURFACE -> MovementMode.SWIMMING_SURFACE;
                case NONE -> MovementMode.GROUND;
            };
        }

        if (current.isAirborne()) {
            // Landing takes LANDING_TICKS grounded ticks in a row; water or lava it cannot dive into lands it at once.
            boolean splashdown = env.inLava() || (env.inWater() && !spec.fliesAndDives());
            // A fresh take-off does not count as grounded while it is within its grace.
            boolean liftingOff = state.liftingOff() && state.ticksAirborne() < TAKEOFF_GRACE_TICKS;
            // During the grace a grounded tick neither counts nor resets, so a mount still on its
            // launch spot does not land again.
            if (splashdown || (env.onGround() && !liftingOff)) {
                int grounded = state.groundedTicks() + 1;
                state.groundedTicks(grounded);
                // Ticks must come in a row: any tick off the ground resets the count to 0 and ends
                // the lift-off.
                if (splashdown || grounded >= LANDING_TICKS) {
                    return MovementMode.GROUND;
                }
            } else if (!env.onGround()) {
                state.groundedTicks(0);
                state.endLiftOff();
            }

            // A glider folds its wings when asked to, or when its stamina runs out.
            if (current == MovementMode.GLIDING && flight.mode() == FlightMode.GLIDE
                    && ((takeoffRequest && spec.glidesWhenFalling())
                            || (!flight.stamina().unlimited() && state.stamina() <= 0))) {
                // Marks this fall as spent, so opensWingsInFall does not reopen the wings until
                // the mount stands or floats.
                state.glideSpent(true);
                return MovementMode.GROUND;
            }
            // An airborne mount that may not fly glides.
            if (!mayFly && current != MovementMode.GLIDING) return MovementMode.GLIDING;
            // Powered flight that has run out of stamina settles into a glide instead of dropping from the sky.
            if (current == MovementMode.FLYING && !flight.stamina().unlimited() && state.stamina() <= 0) {
                return MovementMode.GLIDING;
            }
            return current;
        }

        // An upright climber climbs while pushing forward at a tall wall, and keeps climbing while it still touches
        // the wall off the ground.
        if (spec.climb().enabled() && spec.climb().style() == ClimbStyle.UPRIGHT) {
            boolean pushingAt = env.tallWallAhead() && input.forward() > 0;
            // Touching the ground ends the climb at once, since holdBriefly only holds while off
            // the ground.
            if (pushingAt || (current == MovementMode.CLIMBING && env.horizontalCollision() && !env.onGround())) {
                return MovementMode.CLIMBING;
            }
        }

        // takeoff may still answer GROUND.
        if (takeoffRequest && mayFly) return takeoff(state, env);

        return MovementMode.GROUND;
    }

    /** The mode an airborne-capable mount moves into from the ground. */
    private MovementMode takeoff(MovementState state, Environment env) {
        MovementSpec.Flight flight = spec.flight();
        return switch (flight.mode()) {
            case POWERED -> !flight.stamina().unlimited() && state.stamina() < flight.stamina().minToTakeoff()
                    ? MovementMode.GROUND : MovementMode.FLYING;
            case HOVER -> MovementMode.HOVERING;
            case GLIDE -> {
                // A glide needs height: only a mount already off the ground and more than 1.5 blocks up opens its wings.
                boolean highEnough = !env.onGround() && env.heightAboveGround() > 1.5;
                boolean staminaOk = flight.stamina().unlimited() || state.stamina() >= flight.stamina().minToTakeoff();
                yield highEnough && staminaOk ? MovementMode.GLIDING : MovementMode.GROUND;
            }
            case NONE -> MovementMode.GROUND;
        };
    }

    private void updateStamina(MovementState state, Environment env, RiderInput input) {
        MovementSpec.Stamina stamina = spec.flight().stamina();
        if (stamina.unlimited()) return;
        double s = state.stamina();
        // Counts as climbing when jump is held or y rose more than 0.05 since last tick. On the
        // first recorded tick previousY is NaN, so only jump counts.
        boolean ascending = input.jump() || (!Double.isNaN(state.previousY()) && env.y() - state.previousY() > 0.05);
        state.previousY(env.y());
        if (state.mode() == MovementMode.FLYING) {
            s -= stamina.drainPerTick();
            // For example, drain 0.1 plus ascend drain 0.05 costs 0.15 per climbing tick.
            if (ascending) s -= stamina.ascendDrainPerTick();
        } else if (state.mode() == MovementMode.GLIDING && spec.flight().mode() == FlightMode.GLIDE) {
            s -= stamina.drainPerTick();
        } else if (!state.mode().isAirborne() && env.onGround()) {
            s += stamina.regenPerTickGrounded();
        }
        // Stamina always stays within 0 and max.
        state.setStamina(Math.max(0, Math.min(stamina.max(), s)));
    }

    /**
     * The velocity for the next tick, given the rider's input, the control style, a speed cap and the world ceiling.
     * Ground movement and modes out of their medium keep the current velocity.
     */
    public Vec3 velocity(MovementState state, Environment env, Vec3 current, RiderInput input,
            ControlStyle style, double speedCap, double ceiling) {
        return switch (state.mode()) {
            // liftOff runs first, so its upward floor is eased toward intent, and heightCapped
            // runs last, so its forced sink wins. The final flag enables diving and the peak-speed
            // cap.
            case FLYING -> heightCapped(env, poweredFlight(
                    liftOff(state, env, current), input, style, spec.flight().maxSpeed(), speedCap,
                    atCeiling(env, ceiling), true));
            // Hovering passes false: it never dives and stops at maxSpeed.
            case HOVERING -> heightCapped(env, poweredFlight(
                    liftOff(state, env, current), input, style, spec.flight().maxSpeed(), speedCap,
                    atCeiling(env, ceiling), false));
            case GLIDING -> glide(state, current, input);
            case SWIMMING_UNDERWATER -> {
                // Out of the water the velocity is left alone.
                if (!env.inWater()) {
                    yield current;
                }
                if (gallopsOnSurface(env, input, style)) {
                    // Above the waves, forward runs along the surface instead of swimming.
                    yield bankHop(env, input, surfaceGallop(input));
                }
                yield bankHop(env, input, swim(current, input, style, spec.swim().speed(), spec.swim().verticalSpeed()));
            }
            case SWIMMING_LAVA -> {
                // Lava uses its own speed with the swim's vertical speed.
                if (!env.inLava()) {
                    yield current;
                }
                yield bankHop(env, input, swim(current, input, style, spec.lava().speed(), spec.swim().verticalSpeed()));
            }
            // Adds 0.04 per tick while the eyes are under, so the mount drifts back up until they
            // clear.
            case SWIMMING_SURFACE -> env.eyesInWater() ? current.add(0, BUOYANCY, 0) : current;
            // A crawler's climb keeps the current velocity.
            case CLIMBING -> env.horizontalCollision() && !spec.climb().crawlsSurfaces()
                    ? climb(current, input) : current;
            case GROUND -> current;
        };
    }

    /** Whether a flier is pinned under its ceiling, either by the world or by its own declared limit. */
    private boolean atCeiling(Environment env, double ceiling) {
        double limit = spec.flight().maxHeightAboveGround();
        // A limit of 0 or less means no declared height limit.
        return env.y() >= ceiling || (limit > 0 && env.heightAboveGround() >= limit);
    }

    /** Forces a flier that is well above its height limit to sink. */
    private Vec3 heightCapped(Environment env, Vec3 velocity) {
        double limit = spec.flight().maxHeightAboveGround();
        // Within 0.5 above the limit the velocity is left alone; atCeiling only stops climbing
        // there.
        if (limit <= 0 || env.heightAboveGround() <= limit + HEIGHT_CAP_SLACK) return velocity;
        // Beyond that slack y is at most -climbRate × 0.5. For example, climbRate 0.4 forces at
        // least 0.2 down per tick, or keeps a faster sink.
        return velocity.withY(Math.min(velocity.y(), -spec.flight().climbRate() * HEIGHT_CAP_SLACK));
    }

    static final double HEIGHT_CAP_SLACK = 0.5;

    /**
     * Keeps a take-off rising at least at the climb rate while the mount is still on the ground, and leaves every
     * other velocity alone.
     */
    private Vec3 liftOff(MovementState state, Environment env, Vec3 current) {
        if (!env.onGround()) {
            // Leaving the ground ends the lift-off.
            state.endLiftOff();
            return current;
        }
        if (!state.liftingOff()) return current;
        // The max keeps an upward velocity already faster than the climb rate.
        return current.withY(Math.max(current.y(), spec.flight().climbRate()));
    }

    /** Eases the current velocity toward the rider's intent, so the flier accelerates instead of snapping to speed. */
    private Vec3 poweredFlight(
            Vec3 current,
            RiderInput input,
            ControlStyle style,
            double maxSpeed,
            double speedCap,
            boolean atCeiling,
            boolean looks) {
        MovementSpec.Flight flight = spec.flight();
        Vec3 target = intent(input, style, maxSpeed, flight.climbRate());
        // Looking down past DIVE_PITCH while pressing forward is a power dive.
        if (looks && style == ControlStyle.LOOK && input.forward() > 0 && input.pitch() > DIVE_PITCH) {
            // The boost scales the whole target, vertical part included.
            target = target.scale(flight.diveBoost());
        }
        // At the ceiling the flier may not climb.
        if (atCeiling && target.y() > 0) target = target.withY(0);
        // Moves this share of the gap per tick. For example, acceleration 0.2 from 0 toward 1
        // gives 0.2, 0.36, 0.488.
        Vec3 next = current.add(target.subtract(current).scale(flight.acceleration()));
        if (atCeiling && next.y() > 0) next = next.withY(0);
        // A diving gait may reach peak speed; the others stop at their maximum.
        return next.clampLength(Math.min(speedCap, looks ? flight.peakSpeed() : maxSpeed));
    }

    /** Forward speed bleeds slowly and the body sinks steadily — a glider falls, it does not hover. */
    private Vec3 glide(MovementState state, Vec3 current, RiderInput input) {
        // For example, 1.0 horizontal becomes 0.99; pressing forward holds at least half maxSpeed.
        double forward = current.horizontalLength() * GLIDE_DRAG;
        if (input.forward() > 0) forward = Math.max(forward, spec.flight().maxSpeed() * 0.5);
        // Direction follows the rider's yaw each tick, not the old heading.
        Vec3 horizontal = Vec3.fromYawPitch(input.yaw(), 0);
        // Upward momentum bleeds 0.02 per tick, so y 0.1 becomes 0.08; it never sinks faster than
        // the sink rate.
        double drop = Math.max(current.y() - GLIDE_GRAVITY, -glideSinkRate(state));
        return new Vec3(horizontal.x() * forward, drop, horizontal.z() * forward);
    }

    /**
     * The most a glide sinks per tick: the flight's glide sink rate, raised by up to {@link #TIRED_SINK} of itself as
     * a glider with limited stamina drops below {@link #TIRED_SHARE} of its maximum.
     */
    double glideSinkRate(MovementState state) {
        MovementSpec.Flight flight = spec.flight();
        if (flight.mode() != FlightMode.GLIDE || flight.stamina().unlimited()) {
            return flight.glideSinkRate();
        }
        // For example, with max 100 the threshold is 25. Stamina 10 gives tired 0.6 and a sink
        // ×1.6; stamina 0 gives ×2; stamina of 25 or more leaves it at ×1.
        double tired = 1.0 - state.stamina() / (flight.stamina().max() * TIRED_SHARE);
        return flight.glideSinkRate() * (1.0 + TIRED_SINK * Math.max(0.0, Math.min(1.0, tired)));
    }

    /** Applies {@link #climbOut} to a swim velocity. */
    private static Vec3 bankHop(Environment env, RiderInput input, Vec3 velocity) {
        double up = climbOut(env, input.forward(), velocity.y());
        // The same instance comes back when nothing changes.
        return up == velocity.y() ? velocity : new Vec3(velocity.x(), up, velocity.z());
    }

    /**
     * The upward speed for a swimmer heading forward at a bank with its head above water: at least {@link #BANK_HOP},
     * so it can climb out onto the shore.
     */
    public static double climbOut(Environment env, float forward, double upward) {
        // Only raises the upward speed; a faster rise is kept.
        if (env.bankAhead() && !env.eyesInWater() && forward > 0 && upward < BANK_HOP) {
            return BANK_HOP;
        }
        return upward;
    }

    static final double BANK_HOP = 0.3;

    public static final double BANK_RISE = 1.2;

    private Vec3 swim(Vec3 current, RiderInput input, ControlStyle style, double speed, double vertical) {
        Vec3 target = intent(input, style, speed, vertical);
        // Eases 15% per tick toward intent. The cap is 1.5 × speed because intent adds vertical on
        // top of horizontal speed; speed 0.3 allows 0.45.
        return current.add(target.subtract(current).scale(0.15)).clampLength(speed * 1.5);
    }

    /**
     * Whether the rider's forward intent should run along the surface rather than dive into it — only when the
     * species has a surface gallop, the mount is in water with its eyes above it, the rider is not descending, and a
     * looking rider does not look down past {@link #DIVE_PITCH}.
     */
    public boolean gallopsOnSurface(Environment env, RiderInput input, ControlStyle style) {
        // A surfaceGallop of 0 turns the gallop off.
        return spec.swim().surfaceGallop() > 0
                && env.inWater()
                && !env.eyesInWater()
                && !input.descend()
                && (style != ControlStyle.LOOK || input.pitch() <= DIVE_PITCH);
    }

    /** The gallop along the surface: a flat run, never a stroke downward and never a sink. */
    private Vec3 surfaceGallop(RiderInput input) {
        // KEYS keeps the run level even for a looking rider; vertical speed 0 here.
        Vec3 run = intent(input, ControlStyle.KEYS, spec.swim().surfaceGallop(), 0);
        // Jump still lifts a galloping mount.
        double vertical = input.jump() ? spec.swim().verticalSpeed() : 0;
        return new Vec3(run.x(), vertical, run.z());
    }

    static final double CLIMB_EPSILON = 0.05;

    private Vec3 climb(Vec3 current, RiderInput input) {
        double speed = spec.climb().speed();
        // Descend or backward climbs down, forward climbs up; descend wins over forward.
        double vy = input.descend() ? -speed : input.forward() < 0 ? -speed : input.forward() > 0 ? speed : 0;
        // Only forward adds a horizontal push, a fixed 0.05 along the yaw whatever the climb
        // speed.
        Vec3 horizontal = Vec3.fromYawPitch(input.yaw(), 0).scale(input.forward() > 0 ? 0.05 : 0);
        return new Vec3(horizontal.x(), vy, horizontal.z());
    }

    /** The direction the rider's movement points along. */
    public static Vec3 heading(RiderInput input, ControlStyle style) {
        if (style == ControlStyle.LOOK) return Vec3.fromYawPitch(input.yaw(), input.pitch());
        // The arrow keys give yaw and nothing else, so a vertical line can only come from a held button — and two
        // buttons cancel.
        double pitch = input.jump() == input.descend() ? 0.0 : (input.jump() ? -KEYS_HEADING_TILT : KEYS_HEADING_TILT);
        return Vec3.fromYawPitch(input.yaw(), pitch);
    }

    /**
     * Converts forward/strafe/jump input into a world-space velocity. Under {@link ControlStyle#LOOK} the forward
     * component follows the full pitch; under keys it is level.
     */
    static Vec3 intent(RiderInput input, ControlStyle style, double speed, double verticalSpeed) {
        Vec3 forward = style == ControlStyle.LOOK
                ? Vec3.fromYawPitch(input.yaw(), input.pitch())
                : Vec3.fromYawPitch(input.yaw(), 0);
        // Strafe runs along the direction at yaw − 90.
        Vec3 right = Vec3.fromYawPitch(input.yaw() - 90, 0);

        Vec3 horizontal = forward.scale(input.forward()).add(right.scale(input.strafe()));
        // Diagonal input 1 forward and 1 strafe has length √2; normalizing keeps it from beating
        // straight movement.
        if (horizontal.length() > 1) horizontal = horizontal.normalize();

        double vy = 0;
        if (input.jump()) {
            // Jump and descend together cancel to 0.
            vy += verticalSpeed;
        }
        if (input.descend()) {
            vy -= verticalSpeed;
        }
        // The vertical part is not scaled by speed, so the total can exceed speed.
        return horizontal.scale(speed).add(0, vy, 0);
    }
}

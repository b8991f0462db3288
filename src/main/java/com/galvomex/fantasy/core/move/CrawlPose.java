package com.galvomex.fantasy.core.move;

import com.galvomex.fantasy.core.math.Quat;
import com.galvomex.fantasy.core.math.Vec3;

/**
 * The body's display frame as it follows the surface it crawls on: an attitude and an origin
 * offset, eased toward the surface each tick and interpolated between ticks for rendering.
 *
 * <p>One instance per mount, kept across ticks; the first tick snaps to the target.
 */
public final class CrawlPose {

    /** The fraction of the way to the target attitude and origin covered each tick. */
    static final double TURN_RATE = 0.32;

    /** Within this angle (and {@link #SNAP_DISTANCE}) of the target, the frame snaps onto it. */
    private static final double SNAP_ANGLE = Math.toRadians(0.75);

    /** Origins closer than this count as the same. */
    private static final double SNAP_DISTANCE = 0.01;

    /** The cosine of {@link #SNAP_ANGLE}, for the level test. */
    private static final double COS_SNAP = Math.cos(SNAP_ANGLE);

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** The body-local facing axis. */
    private static final Vec3 FRONT = new Vec3(0.0, 0.0, 1.0);

    /**
     * These identity and zero values only last until the first tick overwrites them.
     */
    private Quat previous = Quat.IDENTITY;
    private Quat current = Quat.IDENTITY;
    private Vec3 previousOrigin = Vec3.ZERO;
    private Vec3 currentOrigin = Vec3.ZERO;
    private Surface surface = Surface.FLOOR;
    private boolean upright = true;
    private boolean initialised;

    /**
     * Steps the frame one tick toward {@code surface} with {@code facing} as the heading.
     *
     * @param surface the surface the body is on
     * @param facing the desired heading; when it has no part along the surface the current front is used
     * @param width the body's width, used for the origin offset on a wall
     * @param height the body's height, used for the origin offset
     */
    public void tick(final Surface surface, final Vec3 facing, final double width, final double height) {
        this.surface = surface;
        // The current front is passed as the fallback, so the heading is kept when the facing has
        // nothing along the surface.
        final Quat target = attitude(surface, facing, current.rotate(FRONT));
        final Vec3 origin = originOffset(surface, width, height);
        // Previous is set as well as current, so the first render does not swing in from identity.
        if (!initialised) {
            initialised = true;
            current = target;
            previous = target;
            currentOrigin = origin;
            previousOrigin = origin;
        } else {
            // The last frame is saved before updating, so rendering interpolates across exactly
            // one tick.
            previous = current;
            previousOrigin = currentOrigin;
            // Level on a floor with the origin in place, only the heading can differ, so a yaw
            // change takes effect at once.
            if (surface == Surface.FLOOR && level(current) && near(currentOrigin, origin)) {
                // Already level on a floor: take the target directly instead of easing.
                current = target;
                currentOrigin = origin;
            } else {
                // Each tick covers 32% of the remaining gap. After n ticks about 0.68^n of the gap
                // is left, which is about 2% after 10 ticks.
                current = current.slerp(target, TURN_RATE);
                currentOrigin = currentOrigin.add(origin.subtract(currentOrigin).scale(TURN_RATE));
                // Easing alone never arrives exactly, so the frame snaps once it is within both
                // limits.
                if (current.angleTo(target) < SNAP_ANGLE && near(currentOrigin, origin)) {
                    current = target;
                    currentOrigin = origin;
                }
            }
        }
        // Both frames must be level with no offset, since rendering interpolates between them.
        upright = surface == Surface.FLOOR
                && level(previous)
                && level(current)
                && near(previousOrigin, Vec3.ZERO)
                && near(currentOrigin, Vec3.ZERO);
    }

    /** Whether the body is on a floor with both the previous and current frames level and
     *  without an origin offset. */
    public boolean upright() {
        return upright;
    }

    private static boolean level(final Quat q) {
        // This means up is tilted less than SNAP_ANGLE from world up.
        return q.rotate(UP).y() > COS_SNAP;
    }

    private static boolean near(final Vec3 a, final Vec3 b) {
        final double dx = a.x() - b.x();
        final double dy = a.y() - b.y();
        final double dz = a.z() - b.z();
        // Comparing squared lengths avoids a square root.
        return dx * dx + dy * dy + dz * dz < SNAP_DISTANCE * SNAP_DISTANCE;
    }

    /** The surface of the last tick. */
    public Surface surface() {
        return surface;
    }

    /** The attitude interpolated between the last two ticks. */
    public Quat rotation(final float partialTick) {
        // A partialTick of 0 gives the previous frame and 1 gives the current one.
        return previous.slerp(current, partialTick);
    }

    /** The origin offset interpolated between the last two ticks. */
    public Vec3 origin(final float partialTick) {
        return previousOrigin.add(currentOrigin.subtract(previousOrigin).scale(partialTick));
    }

    /** The current facing axis. */
    public Vec3 front() {
        return current.rotate(FRONT);
    }

    /** A body-local point carried through the current attitude and origin offset. */
    public Vec3 toWorld(final Vec3 local) {
        return currentOrigin.add(current.rotate(local));
    }

    /** The body's current up direction. */
    public Vec3 up() {
        return current.rotate(UP);
    }

    /**
     * The rider offset for a body-local seat: the seat carried into the frame, lowered by the sit
     * height along the body's up and shifted back by the sit's horizontal part, with the eye height
     * moved from world up onto the body's up.
     */
    public Vec3 riderOffset(final Vec3 seat, final Vec3 up, final double eyeHeight) {
        final Vec3 grown = up();
        // The sit height is taken along the body's up, while its horizontal part is taken in world
        // axes.
        final Vec3 feet = toWorld(seat).subtract(grown.scale(up.y())).add(-up.x(), 0.0, -up.z());
        // Adding the eye height along the body's up and removing it along world up moves the eye
        // onto the body. On a level floor the two cancel.
        return feet.add(grown.scale(eyeHeight)).add(0.0, -eyeHeight, 0.0);
    }

    /**
     * The shift that moves the rider's eye from world up onto the body's interpolated up.
     */
    public Vec3 riderModelOffset(final double eyeHeight, final float partialTick) {
        final Vec3 from = previous.rotate(UP);
        final Vec3 up = from.add(current.rotate(UP).subtract(from).scale(partialTick));
        // This is zero when the body is level.
        return new Vec3(0.0, eyeHeight, 0.0).subtract(up.scale(eyeHeight));
    }

    /**
     * The rider's look expressed in the body's interpolated frame.
     */
    public Look lookInBody(final double yawDegrees, final double pitchDegrees, final float partialTick) {
        return Look.inFrame(rotation(partialTick), yawDegrees, pitchDegrees);
    }

    public record Look(double yaw, double pitch) {

        /** Horizontal length below which the local yaw is eased toward zero. */
        static final double POLE_EASE = 0.26;

        /**
         * A look direction expressed in a frame. Near the frame's vertical pole the yaw fades to zero
         * with a smoothstep so it does not jump.
         */
        public static Look inFrame(final Quat frame, final double yawDegrees, final double pitchDegrees) {
            final Vec3 local = frame.inverse().rotate(Vec3.fromYawPitch(yawDegrees, pitchDegrees));
            // The factor goes from 0 at the pole to 1 at a horizontal length of POLE_EASE. The
            // smoothstep gives 0.5 at half that length.
            final double off = Math.min(1.0, Math.hypot(local.x(), local.z()) / POLE_EASE);
            final double yaw = Math.toDegrees(Math.atan2(-local.x(), local.z())) * off * off * (3.0 - 2.0 * off);
            // The clamp keeps rounding just past ±1 from making asin return NaN.
            final double pitch = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, -local.y()))));
            return new Look(yaw, pitch);
        }
    }

    /**
     * The body's attitude for a surface: up along the surface normal, facing the heading projected
     * onto the surface. When the heading has no part along the surface the fallback is used, and
     * failing that a fixed direction.
     */
    static Quat attitude(final Surface surface, final Vec3 facing, final Vec3 walking) {
        final Vec3 up = surface.normal();
        Vec3 front = facing.alongPlane(up);
        // The heading is tried first, then the current walking front, then a fixed direction.
        if (front.lengthSquared() < COLLAPSED) {
            front = walking.alongPlane(up);
        }
        if (front.lengthSquared() < COLLAPSED) {
            // On a wall the body faces up. Otherwise it faces -Z.
            front = (surface.isWall() ? UP : new Vec3(0.0, 0.0, -1.0)).alongPlane(up);
        }
        // Front lies in the surface plane and so is perpendicular to up. Normalising makes all
        // three axes unit length.
        front = front.normalize();
        return Quat.fromAxes(up.cross(front), up, front);
    }

    /** Below this squared length a projected heading is treated as none. */
    private static final double COLLAPSED = 1.0e-6;

    /** The frame origin: half the height up, then pushed toward the surface by half the width on a
     *  wall or half the height otherwise. */
    static Vec3 originOffset(final Surface surface, final double width, final double height) {
        // On a wall the body's width lies toward the surface. Otherwise its height does.
        final double reach = surface.isWall() ? width * 0.5 : height * 0.5;
        return new Vec3(0.0, height * 0.5, 0.0).add(surface.towards().scale(reach));
    }
}

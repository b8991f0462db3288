package com.galvomex.fantasy.core.move;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.Objects;

/**
 * What a crawling body is asked to do, expressed as a desired direction on the current surface.
 **/
public sealed interface CrawlIntent {

    CrawlIntent HOLD = new Hold();
    CrawlIntent IDLE = new Idle();

    /** Below this much in-plane motion, {@link #headFirst} keeps the previous heading. */
    double TURNING_MOVE = 0.02;

    /**
     * A rider steering with its input; {@code jumpPressed} or a descend request lets go of the wall.
     */
    record Rider(RiderInput input, boolean jumpPressed) implements CrawlIntent {

        public Rider {
            Objects.requireNonNull(input, "input");
        }

        public Rider(RiderInput input) {
            this(input, false);
        }

        @Override
        public Vec3 onSurface(final Surface surface) {
            final Vec3 horizontal = Vec3.fromYawPitch(input.yaw(), 0.0);
            final Vec3 sideways = Vec3.fromYawPitch(input.yaw() - 90.0f, 0.0);
            final Vec3 flat = horizontal.scale(input.forward()).add(sideways.scale(input.strafe()));
            // Off a wall the flat input is capped at length 1, so diagonal keys are no faster than
            // straight ones.
            if (!surface.isWall()) {
                return flat.clampLength(1.0);
            }
            final Vec3 normal = surface.normal();
            // Forward drive follows the look pitch. The horizontal part is projected onto the wall
            // plane, and what pushes into the wall becomes climb; the length is kept from the input.
            final Vec3 direction = input.forward() > 0.0f
                    ? Vec3.fromYawPitch(input.yaw(), input.pitch()).scale(input.forward()).add(sideways.scale(input.strafe()))
                    : flat;
            final Vec3 inPlane = direction.withY(0.0).alongPlane(normal);
            // The part along the normal is subtracted, so driving against the normal turns into
            // upward climb.
            final double climb = direction.y() - direction.dot(normal);
            return new Vec3(
                    inPlane.x(),
                    climb,
                    inPlane.z()).normalize().scale(Math.min(1.0, flat.length()));
        }

        @Override
        public boolean ridden() {
            return true;
        }

        @Override
        public boolean letGo() {
            return jumpPressed || input.descend();
        }
    }

    /**
     * Heading toward a direction without a rider.
     */
    record Toward(Vec3 direction) implements CrawlIntent {

        public Toward {
            Objects.requireNonNull(direction, "direction");
        }

        @Override
        public Vec3 onSurface(final Surface surface) {
            final Vec3 horizontal = direction.withY(0.0);
            if (!surface.isWall()) {
                // Off a wall the vertical part is dropped and the result has unit length.
                return horizontal.normalize();
            }
            final Vec3 normal = surface.normal();
            // On a wall the horizontal part moves along the plane and what pushes into it climbs.
            final Vec3 inPlane = horizontal.alongPlane(normal);
            // Only the push against the normal climbs. Heading away from the wall adds nothing, so
            // it never makes the body descend.
            final double climb = direction.y() + Math.max(0.0, -horizontal.dot(normal));
            return new Vec3(inPlane.x(), climb, inPlane.z()).normalize();
        }

        @Override
        public boolean ridden() {
            return false;
        }
    }

    /**
     * A ridden body that stays where it is.
     */
    record Hold() implements CrawlIntent {

        @Override
        public Vec3 onSurface(final Surface surface) {
            return Vec3.ZERO;
        }

        @Override
        public boolean ridden() {
            return true;
        }
    }

    /** Nothing asked for. */
    record Idle() implements CrawlIntent {

        @Override
        public Vec3 onSurface(final Surface surface) {
            // On a wall an idle body slides down.
            return surface.isWall() ? new Vec3(0.0, -1.0, 0.0) : Vec3.ZERO;
        }

        @Override
        public boolean ridden() {
            return false;
        }
    }

    /** The desired motion for this intent on the given surface. */
    Vec3 onSurface(Surface surface);

    /** Whether a rider is steering the body. */
    boolean ridden();

    /** Whether the body should let go of the surface. */
    default boolean letGo() {
        return false;
    }

    /**
     * The head-first direction on a wall: the move along the wall plane when it is large enough,
     * else the last direction, else the rider's facing carried onto the wall, else straight up.
     */
    static Vec3 headFirst(final Vec3 moved, final Vec3 last, final Surface wall, final double riderYaw) {
        final Vec3 along = moved.alongPlane(wall.normal());
        // The threshold keeps tiny moves from flipping the heading back and forth.
        if (along.length() > TURNING_MOVE) {
            return along.normalize();
        }
        if (last.lengthSquared() > 0.0) {
            return last;
        }
        // A NaN yaw stands for no rider, so the body faces straight up.
        return Double.isNaN(riderYaw) ? new Vec3(0.0, 1.0, 0.0) : facingOnWall((float) riderYaw, wall);
    }

    /** A yaw's heading carried onto a wall: facing into the wall turns upward. */
    static Vec3 facingOnWall(final float yaw, final Surface wall) {
        final Vec3 heading = Vec3.fromYawPitch(yaw, 0.0);
        final Vec3 normal = wall.normal();
        final Vec3 along = heading.alongPlane(normal);
        // The part facing against the normal becomes upward. For example, facing straight into a
        // wall gives no in-plane part and a result straight up.
        return new Vec3(along.x(), -heading.dot(normal), along.z()).normalize();
    }
}

package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.MountHost;

/** Shared shapes for the attacks that are really "everything in front of me". */
final class Geometry {

    private Geometry() {
    }

    /**
     * Whether {@code target} is inside the cone from {@code origin} along {@code direction},
     * counting the target's width so a cone does not miss someone standing at its edge.
     */
    static boolean inCone(Vec3 origin, Vec3 direction, double halfAngleDegrees,
                          double range, EntityRef target) {
        Vec3 centre = target.position().add(0, target.height() / 2, 0);
        Vec3 toTarget = centre.subtract(origin);
        double distance = toTarget.length();
        // Width widens only the range. With range 5, a 1-block-wide target is reached up to 5.5
        // from the origin, while the angle still tests the centre.
        if (distance > range + target.width() / 2) {
            return false;
        }
        // A centre at the origin has no direction, and counting it as inside avoids dividing by
        // zero.
        if (distance < 1e-6) {
            return true;
        }
        // How directly they are ahead, as a cosine. The cone is a cosine to beat too.
        double cos = toTarget.scale(1 / distance).dot(direction.normalize());
        // Comparing cosines avoids an inverse cosine. A 45-degree half angle needs a cosine of at
        // least 0.707.
        return cos >= Math.cos(Math.toRadians(halfAngleDegrees));
    }

    /** Whether {@code point} lies inside the entity's box, measured from its feet. */
    static boolean contains(EntityRef entity, Vec3 point) {
        Vec3 feet = entity.position();
        double half = entity.width() / 2;
        return Math.abs(point.x() - feet.x()) <= half
                && Math.abs(point.z() - feet.z()) <= half
                && point.y() >= feet.y()
                && point.y() <= feet.y() + entity.height();
    }

    /** Roughly where a head would be, so "breath" and "spit" leave from somewhere believable. */
    static Vec3 mouth(MountHost mount) {
        return mount.position()
                .add(0, mount.height() * 0.8, 0)
                .add(Vec3.fromYawPitch(mount.yaw(), 0).scale(mount.width() / 2 + 0.3));
    }

    /** Roughly where a tail end would be, behind and above the body. */
    static Vec3 tailTip(MountHost mount) {
        return mount.position()
                .add(0, mount.height() * 1.15, 0)
                .add(Vec3.fromYawPitch(mount.yaw() + 180f, 0).scale(mount.width() * 0.45));
    }

    /** A horizontal push away from {@code from}, with a small lift. */
    static Vec3 pushAway(Vec3 from, EntityRef target, double strength) {
        Vec3 away = target.position().subtract(from).withY(0).normalize();
        // A target straight above or below from has no horizontal direction, so +z keeps the push
        // nonzero. Lift caps at 0.4: strength 0.5 gives 0.2, and strength 2 gives 0.4.
        if (away.lengthSquared() == 0) {
            away = new Vec3(0, 0, 1);
        }
        return away.scale(strength).add(0, Math.min(0.4, strength * 0.4), 0);
    }

    /** A pull toward a point, saturating so it cannot fling its target past the point. */
    static Vec3 pullToward(Vec3 to, EntityRef target, double strength) {
        Vec3 toward = to.subtract(target.position()).withY(0);
        double distance = toward.length();
        if (distance < 1e-6) {
            return Vec3.ZERO;
        }
        // Distance 5 with strength 3 gives speed 2, so the pull eases off near the point instead
        // of overshooting it.
        double speed = Math.min(strength, distance / 2.5);
        return toward.scale(speed / distance).add(0, Math.min(0.3, 0.1 + speed * 0.2), 0);
    }

    /** A push blending the direction away from {@code from} with {@code heading}. */
    static Vec3 pushAlong(Vec3 from, EntityRef target, Vec3 heading, double strength) {
        Vec3 away = target.position().add(0, target.height() / 2, 0)
                .subtract(from).normalize();
        // Half along the heading, half outward.
        Vec3 push = away.add(heading.normalize()).normalize();
        // If away and heading are exactly opposite they cancel to zero, and the heading alone then
        // sets the push.
        if (push.lengthSquared() == 0) {
            push = heading.normalize();
        }
        return push.scale(strength);
    }
}

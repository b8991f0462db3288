package com.galvomex.fantasy.core.port;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

/**
 * A column of spinning air that travels, damages what it reaches at fixed intervals, and pulls
 * and lifts it.
 *
 * The {@link #shape} describes its look; the rest is the behaviour a host applies.
 */
public record Tornado(Shape shape, double speed, float damage, int hitIntervalTicks,
        float fireSeconds, double pull, double lift) {

    /** It gains its shape over this many ticks. */
    public static final int SPIN_UP_TICKS = 8;

    /** And loses it over this many. */
    public static final int FADE_TICKS = 12;

    /** The sideways wander, as a fraction of its forward speed, and the rate it wanders at. */
    private static final double SWAY = 0.35;

    /**
     * Radians of sway phase per tick; one side-to-side cycle takes about 2π / 0.15, roughly 42
     * ticks.
     */
    private static final double SWAY_RATE = 0.15;

    /** How far below its base it can reach. */
    private static final double REACH_BELOW = 1.0;

    /**
     * hitsAt takes the age modulo hitIntervalTicks, so zero would divide by zero.
     */
    public Tornado {
        if (hitIntervalTicks < 1) {
            throw new IllegalArgumentException("hitIntervalTicks must be at least 1");
        }
    }

    /** The same tornado with a different particle tint. */
    public Tornado withTint(OptionalInt tint) {
        // Every other field is copied as it is; only the tint changes.
        Shape tinted = new Shape(shape.radius(), shape.height(), shape.lifetimeTicks(),
                shape.particle(), tint);
        return new Tornado(tinted, speed, damage, hitIntervalTicks, fireSeconds, pull, lift);
    }

    public double radius() {
        return shape.radius();
    }

    /** Its velocity at this age: forward along the heading, swaying from side to side. */
    public Vec3 velocity(Vec3 originalHeading, int age) {
        // Y is dropped before normalising, so the column travels level whatever the pitch of the
        // heading.
        Vec3 forward = originalHeading.withY(0).normalize();
        // Forward turned a quarter turn about the vertical axis, giving the sideways direction.
        Vec3 side = new Vec3(-forward.z(), 0, forward.x());
        // At speed 0.4 the sideways part peaks at 0.4 × 0.35 = 0.14 per tick; at age 0 the sine is
        // 0, so it sets off straight.
        return forward.scale(speed).add(side.scale(speed * SWAY * Math.sin(age * SWAY_RATE)));
    }

    /** Whether the column hits this tick. */
    public boolean hitsAt(int age) {
        // No hit during spin-up. The first hit lands at age 8, then one every interval: interval
        // 10 and lifetime 40 hit at 8, 18, 28 and 38.
        return age >= SPIN_UP_TICKS && age < shape.lifetimeTicks()
                && (age - SPIN_UP_TICKS) % hitIntervalTicks == 0;
    }

    /**
     * Whether this target is caught up in the column.
     *
     * Half the target's width counts towards the radius, so a body at the edge is caught.
     */
    public boolean reaches(Vec3 base, EntityRef target) {
        Vec3 feet = target.position();
        // Vertically, a target counts if any part of it lies between one block below the base and
        // the column's top.
        if (feet.y() > base.y() + shape.height() || feet.y() + target.height() < base.y() - REACH_BELOW) {
            return false;
        }
        // Horizontal distance less half the width: a body 0.6 wide, 2.2 blocks out, is caught by
        // radius 2.0, since 2.2 − 0.3 = 1.9.
        double distance = feet.subtract(base).withY(0).length() - target.width() / 2.0;
        return distance <= shape.radius();
    }

    /**
     * The velocity the column gives a target: drawn in towards the centre, carried around it, and
     * lifted.
     */
    public Vec3 swirl(Vec3 base, EntityRef target) {
        Vec3 inward = base.subtract(target.position()).withY(0.0);
        double distance = inward.length();
        // At the axis there is no direction to pull along, and with zero or negative pull nothing
        // draws in or around, so only lift remains.
        if (distance < 1.0E-6 || pull <= 0.0) {
            return new Vec3(0, lift, 0);
        }

        Vec3 in = inward.scale(1.0 / distance);
        // Inward draw is capped at distance / 2.5, so it weakens near the axis: pull 0.5 at 1
        // block gives 0.4.
        double draw = Math.min(pull, distance / 2.5);
        // The sideways push is always the full pull, whatever the distance, at right angles to
        // inward.
        Vec3 around = new Vec3(-in.z(), 0, in.x()).scale(pull);
        // Inward and sideways at once, so a target is carried round rather than drawn in straight.
        return in.scale(draw).add(around).add(0.0, lift, 0.0);
    }

    /**
     * The tornado's look: its size, lifetime and particles. The column is a funnel, narrow at the
     * base and widening towards the top.
     */
    public record Shape(double radius, double height, int lifetimeTicks, Id particle,
            OptionalInt tint) {

        /** The arms it winds up, and the flames along each. */
        public static final int ARMS = 3;

        /**
         * Flames per arm at full strength; motes scales this by strength, with a minimum of two.
         */
        public static final int FLAMES_PER_ARM = 6;

        /** How fast the funnel turns, in radians per tick. */
        private static final double SPIN = 0.55;

        /** How far an arm winds from the base to the top: three quarters of a turn. */
        private static final double TWIST = 4.71238898038469;

        /** The funnel's radius at the base, as a fraction of its radius at the top. */
        private static final double FOOT = 0.3;

        /**
         * Radius and height must be positive and lifetime at least one tick, so strength has at
         * least one non-zero tick.
         */
        public Shape {
            if (radius <= 0 || height <= 0 || lifetimeTicks < 1) {
                throw new IllegalArgumentException("a tornado needs a size and a lifetime");
            }
        }

        /** How much of itself it has become at this age: 0 outside its lifetime, 1 at full strength. */
        public double strength(int age) {
            // Ages before 0, and from lifetimeTicks on, count as nothing.
            if (age < 0 || age >= lifetimeTicks) {
                return 0.0;
            }
            // age + 1, so the first tick already shows: age 0 gives 1/8 rather than 0.
            double rise = Math.min(1.0, (age + 1.0) / SPIN_UP_TICKS);
            // With lifetime 40, age 30 gives 10/12 and the last age, 39, gives 1/12.
            double fall = Math.min(1.0, (lifetimeTicks - age) / (double) FADE_TICKS);
            // Full strength needs age ≥ 7 and lifetime − age ≥ 12, so a lifetime under 19 ticks
            // never reaches 1.
            return Math.min(rise, fall);
        }

        /**
         * Everything the column is drawn with, around {@code base} and at the given age: flames
         * winding up each arm, a ring of flames at the base spinning the other way, an occasional
         * ember, smoke at the top, and tinted motes when the shape has a tint.
         */
        public List<Mote> motes(Vec3 base, int age) {
            double strength = strength(age);
            List<Mote> motes = new ArrayList<>();
            // Outside its lifetime the list comes back empty.
            if (strength <= 0.0) {
                return motes;
            }

            // The top rises with strength and reaches full height once strength is 0.75.
            double top = height * Math.min(1.0, 0.25 + strength);
            double spin = age * SPIN;
            // At least two flames per arm even when faint, and six at full strength.
            int flames = Math.max(2, (int) Math.round(FLAMES_PER_ARM * strength));

            // Slides the flames along their arm over time.
            double offset = (age * 0.37) % 1.0;

            for (int arm = 0; arm < ARMS; arm++) {
                // The arms are a third of a turn apart and all turn together with spin.
                double armAngle = spin + arm * 2 * Math.PI / ARMS;
                for (int i = 0; i < flames; i++) {
                    // t runs from offset / flames to just under 1, so flames climb the arm and
                    // wrap back to the base.
                    double t = (i + offset) / flames;
                    motes.add(onFunnel(Mote.Kind.FLAME, base, armAngle + t * TWIST, t, top,
                            strength, 0.06));
                }
            }

            // A ring at the base, spinning against the arms.
            int core = Math.max(3, (int) Math.round(FLAMES_PER_ARM * strength));
            for (int i = 0; i < core; i++) {
                // The base ring turns 1.4 times as fast as the arms, in the other direction; t of
                // 0 puts it at the narrowest radius.
                motes.add(onFunnel(Mote.Kind.FLAME, base, -spin * 1.4 + i * 2 * Math.PI / core, 0.0, top,
                        strength, 0.01));
            }

            // An ember every third tick.
            if (age % 3 == 0) {
                motes.add(new Mote(Mote.Kind.EMBER, base.add(0.0, 0.4, 0.0), Vec3.ZERO));
            }

            // Smoke drifting out and up from the top.
            for (int i = 0; i < 2; i++) {
                // Two puffs on opposite sides of the top rim, turning at 0.7 of the spin.
                double angle = spin * 0.7 + i * Math.PI;
                Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                motes.add(new Mote(Mote.Kind.SMOKE,
                        base.add(out.scale(radiusAt(1.0, strength))).add(0, top, 0),
                        out.scale(0.05).add(0, 0.04, 0)));
            }
            // Tinted motes winding up the funnel against the arms.
            if (tint.isPresent()) {
                for (int arm = 0; arm < ARMS; arm++) {
                    // Each tint mote climbs 0.21 of the funnel per tick and wraps; the arms are
                    // staggered by a third.
                    double t = (age * 0.21 + arm / (double) ARMS) % 1.0;
                    motes.add(onFunnel(Mote.Kind.TINT, base,
                            -spin + arm * 2 * Math.PI / ARMS + t * TWIST, t, top, strength, 0.02));
                }
            }
            return motes;
        }

        /**
         * One mote on the funnel wall at the given angle and height fraction, moving around the
         * axis and climbing.
         */
        private Mote onFunnel(Mote.Kind kind, Vec3 base, double angle, double t, double top,
                double strength, double rise) {
            double r = radiusAt(t, strength);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            Vec3 at = base.add(cos * r, t * top, sin * r);

            // Speed around the axis grows with the radius, so the wide top turns faster than the
            // narrow base.
            Vec3 velocity = new Vec3(-sin, 0, cos).scale(r * SPIN * 0.35).add(0, rise, 0);
            return new Mote(kind, at, velocity);
        }

        /**
         * The radius of the funnel at height fraction t: narrowest at the base, widest at the top,
         * and smaller while the tornado is weak.
         */
        public double radiusAt(double t, double strength) {
            // Radius 2 at full strength gives 0.6 at the base and 2.0 at the top; at zero strength
            // each is 0.4 of that.
            return radius * (FOOT + 0.7 * t) * (0.4 + 0.6 * strength);
        }
    }

    /** One particle the column is drawn with. The host chooses the actual particle for each kind. */
    public record Mote(Kind kind, Vec3 position, Vec3 velocity) {

        public enum Kind {

            /** A point on the arms or the base ring. */
            FLAME,

            /** An occasional ember near the base. */
            EMBER,

            /** Smoke leaving the top of the column. */
            SMOKE,

            /** A mote in the shape's tint. */
            TINT;
        }
    }
}

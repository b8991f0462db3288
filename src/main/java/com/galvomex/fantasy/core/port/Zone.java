package com.galvomex.fantasy.core.port;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * A widening disc of effect on the ground that pulses at fixed intervals, damaging and applying
 * effects to foes and applying effects to allies.
 */
public record Zone(Shape shape, boolean monstersOnly, float damage, int pulseTicks,
        List<Dose> onFoes, List<Dose> onAllies, Optional<Id> pulseSound) {

    /** It spreads over this many ticks rather than appearing full grown. */
    public static final int SPREAD_TICKS = 6;

    /** And fades over this many at the end of its life. */
    public static final int FADE_TICKS = 10;

    /** How far below the centre it reaches. */
    private static final double REACH_BELOW = 1.0;

    /** How far above the centre it reaches. */
    private static final double REACH_ABOVE = 3.0;

    public Zone {
        // Copied, so the zone's lists do not change when the caller's lists do; List.copyOf also
        // rejects null entries.
        onFoes = List.copyOf(onFoes);
        onAllies = List.copyOf(onAllies);
        // pulsesAt takes the age modulo pulseTicks, so zero would divide by zero.
        if (pulseTicks < 1) {
            throw new IllegalArgumentException("pulseTicks must be at least 1");
        }
    }

    /** A status a zone may apply. */
    public record Dose(EffectKind kind, int ticks, int amplifier) {}

    public double radius() {
        return shape.radius();
    }

    public boolean harms() {
        // A zone with no damage and no foe doses harms nothing, even when it has doses for allies.
        return damage > 0 || !onFoes.isEmpty();
    }

    public boolean blesses() {
        return !onAllies.isEmpty();
    }

    /** Whether the zone pulses this tick. */
    public boolean pulsesAt(int age) {
        // The first pulse comes at age 6, once it has spread: pulseTicks 20 with lifetime 60
        // pulses at 6, 26 and 46.
        return age >= SPREAD_TICKS && age < shape.lifetimeTicks()
                && (age - SPREAD_TICKS) % pulseTicks == 0;
    }

    /** Whether this target is inside it. Half the target's width counts towards the radius. */
    public boolean reaches(Vec3 centre, EntityRef target) {
        Vec3 feet = target.position();
        // Vertically, a target counts if any part of it lies between one block below and three
        // blocks above the centre.
        if (feet.y() > centre.y() + REACH_ABOVE || feet.y() + target.height() < centre.y() - REACH_BELOW) {
            return false;
        }
        // Half the width is subtracted, as in Tornado.reaches, so a body at the rim is inside.
        double distance = feet.subtract(centre).withY(0).length() - target.width() / 2.0;
        return distance <= shape.radius();
    }

    /**
     * The shape a zone is drawn as: its size, lifetime and particles.
     */
    public record Shape(double radius, int lifetimeTicks, Id particle, Optional<Id> ringParticle,
            OptionalInt tint) {

        /**
         * How far it has spread at this age: growing from nothing to the full radius over
         * {@link Zone#SPREAD_TICKS}.
         */
        public double spread(double age) {
            // Negative ages count as no spread; radius 3 at age 2 has spread to 1.0.
            if (age < SPREAD_TICKS) {
                return radius * Math.max(0.0, age) / SPREAD_TICKS;
            }
            return radius;
        }

        /** How strong it is at this age: 1 until the final fade, then falling to 0. */
        public double strength(double age) {
            double left = lifetimeTicks - age;
            // With lifetime 100, strength is 1 up to age 90, 0.5 at age 95, and 0 from 100 on.
            return left >= FADE_TICKS ? 1.0 : Math.max(0.0, left / FADE_TICKS);
        }

        /**
         * Points along its rim at this age, slowly turning. Empty while it is too small to draw.
         */
        public List<Vec3> rim(Vec3 centre, double age) {
            double reach = spread(age);
            // Below 0.3 blocks the rim is too small to draw.
            if (reach < 0.3) {
                return List.of();
            }

            // The point count scales with the circumference, between 8 and 48.
            int points = (int) Math.max(8, Math.min(48, Math.round(reach * Math.PI * 1.4)));
            // The rim turns 0.02 radians per tick. Reach 3 gives round(13.2) = 13 points; reach 12
            // hits the cap of 48.
            double turn = age * 0.02;
            List<Vec3> out = new ArrayList<>(points);
            for (int i = 0; i < points; i++) {
                double angle = turn + i * 2 * Math.PI / points;
                // Rim points sit 0.15 above the centre.
                out.add(centre.add(Math.cos(angle) * reach, 0.15, Math.sin(angle) * reach));
            }
            return out;
        }
    }
}

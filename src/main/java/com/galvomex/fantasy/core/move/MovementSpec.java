package com.galvomex.fantasy.core.move;

import com.galvomex.fantasy.core.json.JsonObjectReader;

/**
 * An ability's movement settings: ground, flight, swim, lava and climb.
 * Parsed from the ability's movement block; {@link #WALKER} stands in when
 * there is none.
 *
 * <p>Level modifiers are applied through {@link #scaled} and
 * {@link #withStaminaRates}, which return new specs and leave this one
 * untouched.
 */
public record MovementSpec(Ground ground, Flight flight, Swim swim, Lava lava, Climb climb) {

    /** What you get when an ability has no movement block at all. */
    public static final MovementSpec WALKER =
            new MovementSpec(Ground.DEFAULT, Flight.NONE, Swim.DEFAULT, Lava.NONE, Climb.NONE);

    /**
     * Every part must be present. An absent block is stored as its NONE or DEFAULT constant, never
     * as null, so the accessors below read the parts without null checks.
     */
    public MovementSpec {
        java.util.Objects.requireNonNull(ground, "ground");
        java.util.Objects.requireNonNull(flight, "flight");
        java.util.Objects.requireNonNull(swim, "swim");
        java.util.Objects.requireNonNull(lava, "lava");
        java.util.Objects.requireNonNull(climb, "climb");
    }

    /** True when the flight mode is anything but NONE. */
    public boolean canFly() {
        return flight.mode() != FlightMode.NONE;
    }

    /** Flies and also swims underwater. */
    public boolean fliesAndDives() {
        return canFly() && swim.mode() == SwimMode.UNDERWATER;
    }

    /**
     * Empty when this ability has no use for the jump key; otherwise a
     * description of what the jump does, naming the config field behind it.
     */
    public java.util.Optional<String> jumpUse() {
        // The checks run in this order, so a charged jump wins over flight, and flight wins over
        // climbing. Ground.DEFAULT has chargedJump on, so WALKER and any ability without a ground
        // block report the charged jump.
        if (ground.chargedJump()) return java.util.Optional.of("its charged jump (movement.ground.charged_jump)");
        if (canFly()) return java.util.Optional.of("taking off and climbing (movement.flight)");
        if (climb.enabled()) return java.util.Optional.of("climbing (movement.climb)");
        return java.util.Optional.empty();
    }

    // ----- LEVEL MODIFIERS -------------------------------------------------
    //
    // Every level modifier is a ratio applied here, at run time; the loaded
    // spec is never rewritten. Every result is clamped on both sides.

    /**
     * Returns the spec with flight and swim scaled by the given ratios.
     * Movement is never granted by the level: an ability with no flight
     * block stays a walker. Every effect is clamped on both sides.
     */
    public MovementSpec scaled(double flightSpeed, double swimSpeed, double flightStamina) {
        // Ratios of exactly 1 return this same instance instead of a copy.
        if (flightSpeed == 1.0 && swimSpeed == 1.0 && flightStamina == 1.0) return this;
        Flight f = flight;
        // Example: a maxSpeed of 1.2 at ratio 4 gives 4.8, which is clamped to 4.0, the top of the
        // range parse accepts. An unlimited bar is kept as it is, because scaledStamina would lift
        // its max of 0 to 1.0 and make it limited.
        Flight scaledFlight = f.mode() == FlightMode.NONE ? f : new Flight(
                f.mode(),
                clamp(f.maxSpeed() * flightSpeed, 0.05, 4.0),
                f.acceleration(),
                f.climbRate(),
                f.diveBoost(),
                f.glideSinkRate(),
                f.stamina().unlimited() ? f.stamina()
                        : scaledStamina(f.stamina(), flightStamina),
                f.takeoff(),
                f.maxHeightAboveGround());
        Swim s = swim;
        // Swim is rebuilt for every mode, SURFACE included. A surfaceGallop of 0 stays 0 whatever
        // the ratio.
        Swim scaledSwim = new Swim(
                s.mode(), clamp(s.speed() * swimSpeed, 0.0, 2.0),
                s.verticalSpeed(), s.dismountUnderwater(),
                clamp(s.surfaceGallop() * swimSpeed, 0.0, 2.0));
        // Lava takes the swim ratio only in SWIM mode; other lava modes keep their speed.
        Lava scaledLava = lava.mode() == LavaMode.SWIM
                ? new Lava(lava.mode(), clamp(lava.speed() * swimSpeed, 0.0, 2.0)) : lava;
        // Ground and climb are never changed by the level.
        return new MovementSpec(ground, scaledFlight, scaledSwim, scaledLava, climb);
    }

    /**
     * Scales the in-flight drain rates and the grounded regen rate of the
     * flight stamina bar. The max and min-to-takeoff stay. An unlimited bar
     * stays unlimited.
     */
    public MovementSpec withStaminaRates(double drainScale, double refillScale) {
        Flight f = flight;
        // With no flight or an unlimited bar there are no rates to scale, so this spec is returned
        // as is.
        if ((drainScale == 1.0 && refillScale == 1.0)
                || f.mode() == FlightMode.NONE || f.stamina().unlimited()) return this;
        Stamina bar = f.stamina();
        // Example: the DEFAULT drain of 1.0 at drainScale 1.5 becomes 1.5 per tick, and a regen of
        // 3.0 at refillScale 0.5 becomes 1.5. The cap of 1000 matches the parse range.
        Stamina rated = new Stamina(
                bar.max(),
                clamp(bar.drainPerTick() * drainScale, 0.0, 1000.0),
                clamp(bar.ascendDrainPerTick() * drainScale, 0.0, 1000.0),
                clamp(bar.regenPerTickGrounded() * refillScale, 0.0, 1000.0),
                bar.minToTakeoff());
        return new MovementSpec(ground, new Flight(
                f.mode(), f.maxSpeed(), f.acceleration(), f.climbRate(), f.diveBoost(),
                f.glideSinkRate(), rated, f.takeoff(), f.maxHeightAboveGround()),
                swim, lava, climb);
    }

    /**
     * Scales the size of the bar (the rates stay); min-to-takeoff is capped
     * at the new max.
     */
    private static Stamina scaledStamina(Stamina bar, double factor) {
        // The floor of 1.0 keeps a scaled bar limited, since a max of 0 or less reads as
        // unlimited. Example: 600 at factor 0.05 gives 30, and a minToTakeoff of 60 is cut to 30
        // so that a full bar can still take off.
        double max = clamp(bar.max() * factor, 1.0, 100_000.0);
        return new Stamina(
                max, bar.drainPerTick(), bar.ascendDrainPerTick(),
                bar.regenPerTickGrounded(), Math.min(bar.minToTakeoff(), max));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Glide flight that takes off by falling. */
    public boolean glidesWhenFalling() {
        return flight.mode() == FlightMode.GLIDE && flight.takeoff() == TakeoffStyle.FALL;
    }

    // ----- PARSING ---------------------------------------------------------

    public static MovementSpec parse(JsonObjectReader movement) {
        // Each block is optional and falls back to its own constant. finish is called on this
        // reader only after every block has been read.
        Ground ground = movement.optionalObject("ground").map(Ground::parse).orElse(Ground.DEFAULT);
        Flight flight = movement.optionalObject("flight").map(Flight::parse).orElse(Flight.NONE);
        Swim swim = movement.optionalObject("swim").map(Swim::parse).orElse(Swim.DEFAULT);
        Lava lava = movement.optionalObject("lava").map(Lava::parse).orElse(Lava.NONE);
        Climb climb = movement.optionalObject("climb").map(Climb::parse).orElse(Climb.NONE);
        movement.finish();
        return new MovementSpec(ground, flight, swim, lava, climb);
    }

    /**
     * Ground locomotion. {@code airJumps} is the number of extra jumps in
     * the air, capped at {@link #MAX_AIR_JUMPS}.
     */
    public record Ground(
            double stepHeight,
            boolean chargedJump,
            double strafeFactor,
            double backwardFactor,
            int airJumps,
            double airJumpVelocity,
            double leapBoost,
            boolean walkOnWater) {

        /**
         * This serves as the fallback for a missing ground block and as the default for each field
         * missing inside one.
         */
        public static final Ground DEFAULT = new Ground(1.0, true, 0.5, 0.25, 0, 0.6, 1.0, false);

        /** Upper bound for {@code air_jumps}. */
        public static final int MAX_AIR_JUMPS = 2;

        static Ground parse(JsonObjectReader r) {
            Ground g = new Ground(
                    r.number("step_height", DEFAULT.stepHeight, 0.0, 3.0),
                    r.bool("charged_jump", DEFAULT.chargedJump),
                    r.number("strafe_factor", DEFAULT.strafeFactor, 0.0, 1.0),
                    r.number("backward_factor", DEFAULT.backwardFactor, 0.0, 1.0),
                    r.integer("air_jumps", DEFAULT.airJumps, 0, MAX_AIR_JUMPS),
                    r.number("air_jump_velocity", DEFAULT.airJumpVelocity, 0.1, 1.2),
                    r.number("leap_boost", DEFAULT.leapBoost, 0.0, 4.0),
                    r.bool("walk_on_water", DEFAULT.walkOnWater));
            r.finish();
            return g;
        }
    }

    /** Flight tuning. */
    public record Flight(
            FlightMode mode,
            double maxSpeed,
            double acceleration,
            double climbRate,
            double diveBoost,
            double glideSinkRate,
            Stamina stamina,
            TakeoffStyle takeoff,
            double maxHeightAboveGround) {

        public static final Flight NONE = new Flight(
                FlightMode.NONE, 0.0, 0.0, 0.0, 1.0, 0.0,
                Stamina.UNLIMITED, TakeoffStyle.DOUBLE_JUMP, 0.0);

        public Flight {
            java.util.Objects.requireNonNull(mode, "mode");
            java.util.Objects.requireNonNull(stamina, "stamina");
            java.util.Objects.requireNonNull(takeoff, "takeoff");
        }

        /** Top speed: {@code maxSpeed}, raised by the dive boost when it is above 1. */
        public double peakSpeed() {
            // dive_boost parses as at least 1.0, so the max only matters for specs built in code.
            // Example: 1.2 × 1.25 = 1.5.
            return maxSpeed * Math.max(1.0, diveBoost);
        }

        static Flight parse(JsonObjectReader r) {
            // The mode is read first because the speed, acceleration and stamina defaults depend
            // on it. HOVER defaults to 0.6 and 0.08, and every other mode to 1.2 and 0.12.
            FlightMode mode = r.enumValue("mode", FlightMode.class, FlightMode.POWERED);
            double maxSpeed = r.number("max_speed", mode == FlightMode.HOVER ? 0.6 : 1.2, 0.05, 4.0);
            double acceleration = r.number("acceleration", mode == FlightMode.HOVER ? 0.08 : 0.12, 0.01, 1.0);
            double climbRate = r.number("climb_rate", 0.35, 0.0, 2.0);
            double diveBoost = r.number("dive_boost", 1.25, 1.0, 3.0);
            double glideSinkRate = r.number("glide_sink_rate", 0.12, 0.01, 1.0);
            // Only POWERED flight gets a limited bar by default. Any other mode flies unlimited
            // unless a stamina block is given.
            Stamina stamina = r.optionalObject("stamina").map(Stamina::parse)
                    .orElse(mode == FlightMode.POWERED ? Stamina.DEFAULT : Stamina.UNLIMITED);
            TakeoffStyle takeoff = r.enumValue("takeoff", TakeoffStyle.class, TakeoffStyle.DOUBLE_JUMP);
            double maxHeight = r.number("max_height_above_ground", 0.0, 0.0, 64.0);
            r.finish();

            // Flight.NONE exists only to stand for an absent block, so a declared mode of none is
            // rejected.
            if (mode == FlightMode.NONE) {
                throw r.error("mode", "use no \"flight\" block instead of mode \"none\"");
            }
            if (takeoff == TakeoffStyle.FALL && mode != FlightMode.GLIDE) {
                throw r.error("takeoff", "\"fall\" is only used with \"mode\": \"glide\"");
            }
            return new Flight(mode, maxSpeed, acceleration, climbRate, diveBoost,
                    glideSinkRate, stamina, takeoff, maxHeight);
        }
    }

    /** The flight stamina bar. A max of 0 or less means unlimited. */
    public record Stamina(
            double max,
            double drainPerTick,
            double ascendDrainPerTick,
            double regenPerTickGrounded,
            double minToTakeoff) {

        /**
         * With these values a full bar lasts 600 ticks of level flight at 1 per tick. It refills
         * from empty in 200 grounded ticks at 3 per tick. Takeoff needs a tenth of the bar.
         */
        public static final Stamina DEFAULT = new Stamina(600.0, 1.0, 1.0, 3.0, 60.0);
        /**
         * The max of 0 is what makes this bar unlimited. scaled and withStaminaRates both return
         * it unchanged.
         */
        public static final Stamina UNLIMITED = new Stamina(0.0, 0.0, 0.0, 0.0, 0.0);

        public boolean unlimited() {
            return max <= 0.0;
        }

        static Stamina parse(JsonObjectReader r) {
            Stamina s = new Stamina(
                    r.number("max", DEFAULT.max, 0.0, 100_000.0),
                    r.number("drain_per_tick", DEFAULT.drainPerTick, 0.0, 1000.0),
                    r.number("ascend_drain_per_tick", DEFAULT.ascendDrainPerTick, 0.0, 1000.0),
                    r.number("regen_per_tick_grounded", DEFAULT.regenPerTickGrounded, 0.0, 1000.0),
                    r.number("min_to_takeoff", DEFAULT.minToTakeoff, 0.0, 100_000.0));
            r.finish();
            return s;
        }
    }

    /**
     * Swim movement: SURFACE or full UNDERWATER swimming.
     * {@code surfaceGallop} is only allowed with UNDERWATER.
     */
    public record Swim(SwimMode mode, double speed, double verticalSpeed,
                       boolean dismountUnderwater, double surfaceGallop) {

        public static final Swim DEFAULT = new Swim(SwimMode.SURFACE, 0.12, 0.08, true, 0.0);

        static Swim parse(JsonObjectReader r) {
            SwimMode mode = r.enumValue("mode", SwimMode.class, SwimMode.SURFACE);
            // Underwater swimmers default to a speed of 0.25 and others to 0.12. Dismounting
            // underwater is on by default only for modes other than UNDERWATER.
            double speed = r.number("speed", mode == SwimMode.UNDERWATER ? 0.25 : DEFAULT.speed, 0.0, 2.0);
            double vertical = r.number("vertical_speed", DEFAULT.verticalSpeed, 0.0, 1.0);
            boolean dismount = r.bool("dismount_underwater", mode != SwimMode.UNDERWATER);
            double gallop = r.number("surface_gallop", 0.0, 0.0, 2.0);
            // Only a positive gallop is rejected. The default of 0 passes for every mode.
            if (gallop > 0 && mode != SwimMode.UNDERWATER) {
                throw r.error("surface_gallop", "is only used with \"mode\": \"underwater\"");
            }
            r.finish();
            return new Swim(mode, speed, vertical, dismount, gallop);
        }
    }

    /** Lava traversal. */
    public record Lava(LavaMode mode, double speed) {

        public static final Lava NONE = new Lava(LavaMode.NONE, 0.0);

        static Lava parse(JsonObjectReader r) {
            // A lava block without a mode means SWIM, so a bare block lets the ability swim
            // through lava at 0.2.
            LavaMode mode = r.enumValue("mode", LavaMode.class, LavaMode.SWIM);
            Lava l = new Lava(mode, r.number("speed", 0.2, 0.0, 2.0));
            r.finish();
            return l;
        }
    }

    /**
     * Wall climbing: UPRIGHT climbing or SURFACE crawling. Ceilings default
     * to on for SURFACE.
     */
    public record Climb(boolean enabled, double speed, ClimbStyle style, boolean ceilings) {

        public static final Climb NONE = new Climb(false, 0.0, ClimbStyle.UPRIGHT, false);

        public Climb {
            java.util.Objects.requireNonNull(style, "style");
        }

        /** True for an enabled SURFACE climb. */
        public boolean crawlsSurfaces() {
            return enabled && style == ClimbStyle.SURFACE;
        }

        static Climb parse(JsonObjectReader r) {
            // A climb block that is present enables climbing unless it says otherwise. Climb.NONE
            // is the only disabled default.
            boolean enabled = r.bool("enabled", true);
            double speed = r.number("speed", 0.15, 0.01, 1.0);
            ClimbStyle style = r.enumValue("style", ClimbStyle.class, ClimbStyle.UPRIGHT);
            boolean ceilings = r.bool("ceilings", style == ClimbStyle.SURFACE);
            Climb c = new Climb(enabled, speed, style, ceilings);
            r.finish();
            return c;
        }
    }
}

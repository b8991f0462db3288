package com.galvomex.fantasy.core.move;

/** Checks whether a window of observed motion fits inside what its gait allows. */
public final class MovementLimits {
    /** Length of an audit window, in ticks. */
    public static final int WINDOW_TICKS = 10;

    /** Slack added to every speed limit, in blocks per tick. */
    public static final double SPEED_TOLERANCE = 0.35;

    /** Share of the glide sink rate a glide must at least descend per tick. */
    public static final double GLIDE_SINK_SHARE = 0.5;

    /** Height a glide may bank before it counts as climbing. */
    public static final double GLIDE_BANK = 6.0;

    /** Fewest ticks a glide is judged by its entry rather than its sink. */
    public static final int GLIDE_ENTRY_TICKS = 20;

    /** Ticks added to the network latency when judging a glide by its entry. */
    public static final int GLIDE_ENTRY_MARGIN_TICKS = 10;

    /** Most ticks a glide is judged by its entry. */
    public static final int MAX_GLIDE_ENTRY_TICKS = 60;

    /** The least speed a body is presumed to leave the ground at. */
    public static final double LAUNCH_SPEED = 1.5;

    /** Horizontal speed allowed to a climbing mount. */
    public static final double CLIMB_HORIZONTAL_ALLOWANCE = 0.6;

    private MovementLimits() {}

    /** Whether a window of motion is one its mount could really have made, and what to call it if not. */
    public static Violation check(MovementSpec spec, MovementWindow.Finished tenancy, double heightAboveSurface,
            boolean flies, double windCap, double stature) {
        // An empty window always passes.
        if (tenancy.ticks() <= 0) return Violation.NONE;
        // One extra tick of slack for motion split across window edges.
        double slack = tenancy.allowedTicks() + 1.0;
        MovementMode mode = tenancy.mode();
        // A glide must descend.
        if (mode == MovementMode.GLIDING && !descends(spec, tenancy, slack, windCap)) {
            // The same failed descent is named differently for a mount allowed to fly and one that
            // is not.
            return flies ? Violation.CLIMB_WHILE_GLIDING : Violation.FLIGHT_FORBIDDEN;
        }
        // An airborne body still rising more than a block above the ceiling is too high.
        if (mode.isAirborne() && heightAboveSurface > stature + 1.0 && tenancy.delta().y() > 0) {
            return Violation.TOO_HIGH;
        }
        // Modes without a speed limit are not judged for speed.
        double curve = speedPerTick(spec, mode, tenancy.ticks(), tenancy.surfaceTicks(), tenancy.propelTicks(),
                tenancy.propelSpeed(), windCap);
        // Modes with a NaN curve always pass. For example, curve 1.0 and slack 11 allow a path up
        // to 11 blocks.
        return Double.isNaN(curve) || tenancy.path() <= curve * slack ? Violation.NONE : Violation.TOO_FAST;
    }

    /**
     * How many ticks the window's mover needed at least to travel its path, or infinity when its mode has no speed
     * limit.
     */
    public static double travelTicks(MovementSpec spec, MovementWindow.Finished tenancy, double windCap) {
        double curve = speedPerTick(spec, tenancy.mode(), tenancy.ticks(), tenancy.surfaceTicks(), tenancy.propelTicks(),
                tenancy.propelSpeed(), windCap);
        // A zero or NaN limit yields infinity rather than dividing by it.
        return Double.isNaN(curve) || curve <= 0.0 ? Double.POSITIVE_INFINITY : tenancy.path() / curve;
    }

    /** Whether a glide's rise in this window stays within the lift it could have had plus its bank. */
    private static boolean descends(MovementSpec spec, MovementWindow.Finished tenancy, double slack, double windCap) {
        MovementWindow.Glide glide = tenancy.glide();
        double sink = requiredSink(spec);
        // For example, peak 1.2, windCap 2 and no propulsion give max(1.2, 1.5) + 0.35 = 1.85.
        double fastest = Math.max(Math.max(Math.min(windCap, spec.flight().peakSpeed()), LAUNCH_SPEED),
                tenancy.propelSpeed()) + SPEED_TOLERANCE;
        int most = (int) Math.ceil(slack);
        // The fewest ticks the window's motion must have taken.
        double proven = Math.max(Math.max(tenancy.movedTicks(), tenancy.moves()), tenancy.path() / fastest);
        int least = (int) Math.min(most, Math.floor(proven));
        int before = glide == null ? 0 : glide.ticks();
        double rise = tenancy.delta().y();
        // Ticks past the proven ones are only counted while they add lift and the rise is not yet covered.
        double allowed = 0;
        int used = least;
        // Lift for ticks 1 to least is always summed; later ticks only while their lift is
        // positive and the rise is still uncovered.
        for (int i = 1; i <= most; i++) {
            double lift = lift(spec, glide, before + i, sink, windCap);
            if (i > least) {
                if (lift <= 0.0 || allowed >= rise) break;
                used = i;
            }
            allowed += lift;
        }
        // Height banked in earlier windows carries over.
        double held = glide == null ? GLIDE_BANK : glide.bank() + glide.credit();
        // With no glide record, sink 0.05 over 10 ticks and a 1-block drop, bank is min(6, 6 − 0.5
        // + 1) = 6; a 6-block rise leaves −0.5 and fails.
        double bank = Math.min(Math.max(GLIDE_BANK, held), held + allowed - rise);
        if (bank < 0.0) return false;
        // Stores the ticks used and remaining bank for the next window.
        if (glide != null) glide.judged(before + used, bank);
        return true;
    }

    /** The most a body could have climbed on the given tick of its glide. */
    private static double lift(MovementSpec spec, MovementWindow.Glide glide, int tick, double sink, double windCap) {
        // Without a glide record every tick must sink the full required amount.
        if (glide == null) return -sink;
        // The entry speed carries the glide through its coast, then gravity takes it down to the required sink.
        double launch = launchSpeed(spec, glide.entry(), windCap);
        int coast = coastTicks(spec, glide.entry(), glide.entryTicks());
        // For example, launch 1.5, coast 20 and tick 30 give 1.5 − 0.02 × 10 = 1.3, never below
        // −sink.
        double lift = Math.max(launch - MovementController.GLIDE_GRAVITY * Math.max(0, tick - coast), -sink);
        // An air jump mid-glide grants its own velocity again.
        MovementSpec.Ground ground = spec.ground();
        // Only while the reopens stay within the allowed air jumps.
        if (glide.reopenedAt() >= 0 && glide.reopens() <= ground.airJumps()) {
            int since = tick - glide.reopenedAt();
            lift = Math.max(lift, ground.airJumpVelocity()
                    - MovementController.GLIDE_GRAVITY * Math.max(0, since - glide.entryTicks()));
        }
        return lift;
    }

    /** How far a glide must at least sink per tick. */
    static double requiredSink(MovementSpec spec) {
        return spec.flight().glideSinkRate() * GLIDE_SINK_SHARE;
    }

    /** The height a body launched at `upward` blocks per tick climbs before gravity stops it, measured against `sink`. */
    static double pushRise(double upward, double sink) {
        double first = upward + sink;
        if (first <= 0) return 0;
        double ticks = Math.floor(first / MovementController.GLIDE_GRAVITY) + 1;
        // For example, upward 0.1 and sink 0.05 give first 0.15, 8 ticks and 1.2 − 0.56 = 0.64.
        return ticks * first - MovementController.GLIDE_GRAVITY * ticks * (ticks - 1) / 2;
    }

    /** How long after entry a glide is judged by its entry rather than its sink. */
    public static int entryTicks(int latencyTicks) {
        // Latency 4 gives 20, 30 gives 40, 100 gives 60; negative latency counts as 0.
        return Math.max(GLIDE_ENTRY_TICKS,
                Math.min(MAX_GLIDE_ENTRY_TICKS, Math.max(0, latencyTicks) + GLIDE_ENTRY_MARGIN_TICKS));
    }

    /** The speed a body is presumed to have entered its glide at. */
    static double launchSpeed(MovementSpec spec, MovementMode entry, double windCap) {
        MovementSpec.Flight flight = spec.flight();
        double climb = Math.min(Math.min(windCap, flight.peakSpeed()), flight.maxSpeed() + flight.climbRate());
        double launch = Math.max(LAUNCH_SPEED,
                spec.ground().airJumps() > 0 ? spec.ground().airJumpVelocity() : 0.0);
        return switch (entry) {
            case FLYING, HOVERING -> climb;
            case GLIDING -> Math.max(climb, launch);
            // Without case null a null entry would throw NullPointerException; a glide with no
            // known entry gets the most generous speed.
            case null -> Math.max(climb, launch);
            default -> launch;
        };
    }

    /** How long a glide coasts on its entry speed: none for a glide from the ground without air jumps. */
    static int coastTicks(MovementSpec spec, MovementMode entry, int entryTicks) {
        // A glide from the ground without air jumps is under gravity from its first tick.
        return entry == MovementMode.GROUND && spec.ground().airJumps() == 0 ? 0 : entryTicks;
    }

    /**
     * The fastest a mount in this mode may travel per tick, tolerance included, or NaN for modes without a limit.
     * Ticks with observed propulsion raise the limit toward the propulsion speed.
     */
    private static double speedPerTick(MovementSpec spec, MovementMode before, int ticks, int surfaceTicks,
            int propelTicks, double propelSpeed, double climb) {
        double propelShare = share(ticks, propelTicks);
        if (before.isAirborne()) {
            // For example, peak 1.0, propulsion 2.0 and share 0.5 give 1.5, capped by the wind
            // limit.
            double air = Math.min(climb, blend(spec.flight().peakSpeed(), propelSpeed, propelShare));
            return air + SPEED_TOLERANCE;
        }
        double peak = switch (before) {
            case SWIMMING_UNDERWATER -> underwaterPeak(spec, ticks, surfaceTicks);
            case SWIMMING_LAVA -> Math.hypot(spec.lava().speed(), spec.swim().verticalSpeed());
            // Horizontal allowance and climb speed combined.
            case CLIMBING -> Math.hypot(CLIMB_HORIZONTAL_ALLOWANCE, spec.climb().speed());
            default -> Double.NaN;
        };
        return Double.isNaN(peak) ? Double.NaN : blend(peak, propelSpeed, propelShare) + SPEED_TOLERANCE;
    }

    /** The swim peak, raised toward the surface gallop by the share of ticks spent on the surface. */
    private static double underwaterPeak(MovementSpec spec, int ticks, int surfaceTicks) {
        double swim = Math.hypot(spec.swim().speed(), spec.swim().verticalSpeed());
        double gallop = Math.hypot(spec.swim().surfaceGallop(), spec.swim().verticalSpeed());
        return blend(swim, gallop, share(ticks, surfaceTicks));
    }

    /** The share of a window's ticks some cause covers, counting one extra tick. */
    private static double share(int ticks, int partTicks) {
        // For example, 3 of 10 ticks gives 4/10; 10 of 10 stays at 1. A partTicks of 0 or less
        // gives 0 without dividing.
        return partTicks <= 0 ? 0.0 : (double) Math.min(ticks, partTicks + 1) / ticks;
    }

    /** `bound` raised toward a higher `propelled` by `share`, never below `bound`. */
    private static double blend(double bound, double propelled, double share) {
        // For example, bound 1, propelled 2 and share 0.4 give 1.4.
        return propelled <= bound || share <= 0 ? bound : bound + (propelled - bound) * share;
    }

    /** Why a window of motion was beyond what its mount could have made, or {@link #NONE} when it was not. */
    public enum Violation {
        NONE,
        TOO_FAST,
        TOO_HIGH,
        FLIGHT_FORBIDDEN,
        /** A glide by a mount that may fly still climbed. */
        CLIMB_WHILE_GLIDING
    }
}

package com.galvomex.fantasy.core.move;

import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.SurfaceProbe;

import java.util.Objects;

/**
 * Chooses the surface a climber clings to each tick and the velocity that keeps it there. Contact
 * facts come only from the SurfaceProbe.
 */
public final class SurfaceCrawler {

    /** Push into the surface applied each tick while it is touched. */
    static final double STICK = 0.08;

    /** How briskly the crawl speed closes on its target. */
    static final double ACCELERATION = 0.45;

    /** Below this a heading component is ignored. */
    private static final double DEADZONE = 0.05;

    /** Fraction of the heading length that must point into a surface to turn onto it. */
    private static final double INTO = 0.5;

    /** Vertical speed above which the body counts as rising. */
    private static final double RISING = 0.01;

    /** A climber may climb down a ledge only above this height. */
    static final double CLIFF_DEPTH = 2.5;

    /** Base distance probed past a surface when looking for it. */
    private static final double CLIFF_REACH = 0.35;

    /** Horizontal push given when cresting over the top of a wall. */
    static final double CREST_PUSH = 0.18;

    /** How long an unridden crawler stays idle after giving up a climb. */
    static final int GIVE_UP_TICKS = 100;

    /** How long the floor is kept after letting go of a surface. */
    static final int LET_GO_TICKS = 40;

    private final MovementSpec.Climb climb;

    /** Whether a ridden crawler walking off a ledge grabs the wall below it. */
    private final boolean climbsDownCliffs;

    public SurfaceCrawler(MovementSpec.Climb climb, boolean climbsDownCliffs) {
        this.climb = Objects.requireNonNull(climb, "climb");
        this.climbsDownCliffs = climbsDownCliffs;
    }

    public static SurfaceCrawler of(MovementSpec spec) {
        // Cliff descent is enabled exactly when the spec does not glide when falling.
        return new SurfaceCrawler(spec.climb(), !spec.glidesWhenFalling());
    }

    /** The surface to attach to this tick, whether the body just crested a
     *  wall, and the intent that should drive it. */
    public record Attachment(Surface surface, boolean crested, CrawlIntent intent) {}

    /**
     * Decides which surface the crawler is attached to this tick, updating the
     * give-up, let-go and drop timers held in {@code state}.
     */
    public Attachment attach(MovementState state, CrawlIntent intent, SurfaceProbe probe,
                              boolean onGround, Vec3 velocity, double heightAboveGround, double maxStep) {
        // While a give-up runs, an unridden crawler acts as idle.
        CrawlIntent effective = intent;
        // The give-up counts down even while ridden, but it only forces an unridden crawler to
        // idle.
        if (state.giveUpTicks() > 0) {
            state.giveUpTicks(state.giveUpTicks() - 1);
            if (!intent.ridden()) effective = CrawlIntent.IDLE;
        }

        // After letting go, stay on the floor until landing or the hold runs out.
        if (state.letGoTicks() > 0) {
            // Landing clears the hold at once. While airborne on the floor the verdict is skipped,
            // so no wall is regrabbed right after letting go.
            state.letGoTicks(onGround ? 0 : state.letGoTicks() - 1);
            if (!onGround && state.surface() == Surface.FLOOR) {
                return new Attachment(Surface.FLOOR, false, effective);
            }
        }

        // A rider letting go while on the floor starts a drop hold; landing clears it.
        if (state.surface() == Surface.FLOOR && intent.ridden() && intent.letGo()) {
            // The 40-tick drop hold is refreshed on every tick the rider keeps letting go. While
            // it runs, fromFloor will not grab the wall below a ledge.
            state.dropTicks(40);
        } else if (state.dropTicks() > 0) {
            state.dropTicks(onGround ? 0 : state.dropTicks() - 1);
        }

        Verdict v = verdict(state.surface(), effective, probe, onGround, velocity,
                heightAboveGround, maxStep, state.dropTicks() > 0);

        // A give-up only comes from an unridden crawler on a wall. The returned intent is idle
        // from this same tick.
        if (v.gaveUp) {
            state.giveUpTicks(GIVE_UP_TICKS);
            effective = CrawlIntent.IDLE;
        }
        // This sets the hold that line 170 counts down on later ticks.
        if (v.letGo) state.letGoTicks(LET_GO_TICKS);
        return new Attachment(v.surface, v.crested, effective);
    }

    /** The chosen surface, whether it was reached by cresting a wall, whether
     *  the climb was given up, and whether the surface was let go of. */
    private record Verdict(Surface surface, boolean crested, boolean gaveUp, boolean letGo) {
        static Verdict of(Surface surface) {
            return new Verdict(surface, false, false, false);
        }
    }

    private Verdict verdict(Surface surface, CrawlIntent intent, SurfaceProbe probe,
                             boolean onGround, Vec3 velocity, double heightAboveGround,
                             double maxStep, boolean dropping) {
        // Non-crawlers always stay on the floor, but attach still advances their timers.
        if (!climb.crawlsSurfaces()) return Verdict.of(Surface.FLOOR);
        // Letting go of any crawled surface drops back to the floor.
        if (surface != Surface.FLOOR && intent.letGo()) return new Verdict(Surface.FLOOR, false, false, true);
        return switch (surface) {
            case FLOOR   -> Verdict.of(fromFloor(intent, probe, onGround, velocity, heightAboveGround, maxStep, dropping));
            case CEILING -> Verdict.of(fromCeiling(intent, probe));
            default      -> fromWall(surface, intent, probe, onGround, velocity);
        };
    }

    private Surface fromFloor(CrawlIntent intent, SurfaceProbe probe,
                               boolean onGround, Vec3 velocity, double heightAboveGround,
                               double maxStep, boolean dropping) {
        Vec3 heading = intent.onSurface(Surface.FLOOR);

        // Pick the climbable wall the heading points into most.
        Surface pull = null;
        // best starts at INTO, so a wall needs facing above half the heading length, which means a
        // heading within 60 degrees of the wall direction. A zero heading never passes.
        double best = INTO;
        for (Surface wall : Surface.walls()) {
            double facing = heading.dot(wall.towards());
            if (facing <= best * heading.length()) continue;
            double climbing = intent.onSurface(wall).y();
            // The heading mapped onto the wall must climb upward by more than 0.2. Walking along a
            // wall or away from it does not pull the crawler onto it.
            if (climbing <= 0.2) continue;
            if (!climbable(wall, probe, maxStep)) continue;
            pull = wall;
            // best becomes the normalised facing, so a later wall must be faced more directly to
            // replace this one.
            best = facing / Math.max(heading.length(), 1.0e-9);
        }
        if (pull != null) return pull;

        if (onGround) return Surface.FLOOR;

        if (intent.ridden()) {
            // Walking off a high ledge: grab the wall behind and climb down it.
            if (climbsDownCliffs && !dropping
                    && heading.lengthSquared() > DEADZONE * DEADZONE
                    && velocity.y() <= 0.0 && heightAboveGround > CLIFF_DEPTH) {
                // The cliff face lies behind the heading. Walking east off a ledge checks WEST,
                // and the wall intent must point downward.
                Surface ledge = wallTowards(heading.scale(-1.0));
                if (ledge != null && intent.onSurface(ledge).y() < -0.2
                        && probe.touches(ledge, ledge.towards().scale(cliffReach(velocity, ledge)))) {
                    return ledge;
                }
            }
            // velocity.y() > -RISING admits a slow fall of up to 0.01 per tick as well as rising.
            if (climb.ceilings() && velocity.y() > -RISING
                    && probe.touches(Surface.CEILING)) {
                return Surface.CEILING;
            }
        }
        // Rising past a single wall taller than a step: attach to it.
        if (velocity.y() > RISING) {
            // Touching two walls, such as in a corner, yields null, so no wall is chosen.
            Surface under = onlyWallTouched(probe);
            if (under != null && probe.wallAboveStep(under, maxStep)) return under;
        }
        return Surface.FLOOR;
    }

    private Verdict fromWall(Surface surface, CrawlIntent intent, SurfaceProbe probe, boolean onGround, Vec3 velocity) {
        if (!probe.touches(surface)) {
            // Losing the wall while moving up means the top was crested.
            if (velocity.y() > RISING) return new Verdict(Surface.FLOOR, true, false, false);
            return Verdict.of(regrip(surface, intent, probe));
        }
        // Steering down onto the floor.
        Vec3 heading = intent.onSurface(surface);
        if (heading.y() < -DEADZONE && (onGround || probe.touches(Surface.FLOOR))) {
            return Verdict.of(Surface.FLOOR);
        }
        // Steering up into a ceiling: ridden climbers take it, unridden ones give up.
        if (heading.y() > DEADZONE && probe.touches(Surface.CEILING)) {
            if (intent.ridden() && climb.ceilings()) return Verdict.of(Surface.CEILING);
            // The surface is kept this tick. attach turns gaveUp into the give-up timer and an
            // idle intent.
            if (!intent.ridden()) return new Verdict(surface, false, true, false);
        }
        // Turning an inside corner onto an adjacent wall.
        for (Surface other : Surface.walls()) {
            // Only the two perpendicular walls can form an inside corner with the current one.
            if (other == surface || other == surface.opposite()) continue;
            if (heading.dot(other.towards()) <= INTO * heading.length()) continue;
            Vec3 onto = intent.onSurface(other);
            if (onto.length() <= DEADZONE) continue;
            // A turn is skipped when the intent on the new wall would push back into the current
            // wall.
            if (onto.dot(surface.towards()) > DEADZONE) continue;
            if (probe.touches(other)) return Verdict.of(other);
        }
        // An unridden crawler heading down past the bottom of the wall drops off.
        if (!intent.ridden() && heading.y() < -DEADZONE
                && !probe.touches(surface, new Vec3(0, -0.5, 0))) {
            return Verdict.of(Surface.FLOOR);
        }
        return Verdict.of(surface);
    }

    private Surface fromCeiling(CrawlIntent intent, SurfaceProbe probe) {
        if (!probe.touches(Surface.CEILING)) return regrip(Surface.CEILING, intent, probe);
        // A ridden climber heading into a wall while on the ceiling turns down onto it.
        if (intent.ridden() && climb.ceilings()) {
            Vec3 heading = intent.onSurface(Surface.CEILING);
            for (Surface wall : Surface.walls()) {
                if (heading.dot(wall.towards()) <= INTO * heading.length()) continue;
                if (intent.onSurface(wall).y() >= -0.2) continue;
                if (probe.touches(wall)) return wall;
            }
            return Surface.CEILING;
        }
        // An unridden crawler, or one that cannot use ceilings, drops to the floor even while it
        // still touches the ceiling.
        return Surface.FLOOR;
    }

    /**
     * Picks a new surface after the current one is lost: the floor if touched,
     * otherwise, for a ridden crawler, the ceiling or a single other wall.
     */
    private Surface regrip(Surface lost, CrawlIntent intent, SurfaceProbe probe) {
        if (probe.touches(Surface.FLOOR)) return Surface.FLOOR;
        if (intent.ridden()) {
            if (climb.ceilings() && probe.touches(Surface.CEILING)) {
                return Surface.CEILING;
            }
            Surface s = onlyWallTouched(probe);
            // The lost wall is excluded so the crawler does not regrip the surface it just slipped
            // off.
            if (s != null && s != lost) return s;
        }
        return Surface.FLOOR;
    }

    /**
     * The crawl velocity on a surface: the in-plane motion eased toward the
     * intended heading, limited to directions that keep contact, plus a push
     * into the surface.
     */
    public Vec3 velocity(Surface surface, Vec3 velocity, CrawlIntent intent, SurfaceProbe probe) {
        Vec3 normal = surface.normal();
        Vec3 target = intent.onSurface(surface).scale(climb.speed());
        Vec3 along = velocity.alongPlane(normal);
        // Each tick closes 45% of the gap. Starting from 0 with a target of 1, the speed is 0.45,
        // then 0.6975, then about 0.83.
        along = along.add(target.subtract(along).scale(ACCELERATION));
        // Snapping to the shared ZERO instance lets keepHold's identity check skip probing.
        if (along.lengthSquared() < 1.0e-6) along = Vec3.ZERO;
        // Without contact, push harder so the surface is reached again.
        double press = probe.touches(surface) ? STICK : cliffReach(velocity, surface) + DEADZONE;
        return keepHold(surface, along, probe).add(surface.towards().scale(press));
    }

    /** Probe distance toward a surface, extended on walls by the speed away from it. */
    private static double cliffReach(Vec3 motion, Surface surface) {
        // Only speed away from the wall extends the reach. Moving toward it adds nothing, because
        // max clamps the negative dot product to 0.
        return surface.isWall() ? CLIFF_REACH + Math.max(0.0, -motion.dot(surface.towards())) : CLIFF_REACH;
    }

    /** Motion after letting go: horizontal speed halved, no upward speed kept. */
    public static Vec3 releaseMotion(Vec3 current) {
        // Upward speed is dropped to 0, while falling speed is kept as it is.
        return new Vec3(
                current.x() * 0.5,
                Math.min(0.0, current.y()),
                current.z() * 0.5);
    }

    /** Motion after cresting a wall: a small push over the lip, with upward speed capped. */
    public static Vec3 crestMotion(Surface wall, Vec3 current) {
        Vec3 push = wall.towards().scale(0.18);
        // Vertical speed is clamped to the range 0 to 0.1, so a falling body is stopped vertically
        // while it crests.
        return new Vec3(push.x(), Math.max(0.0, Math.min(current.y(), 0.1)), push.z());
    }

    /**
     * Keeps only the parts of the motion that stay in contact with the surface;
     * if the full motion keeps contact it is returned unchanged.
     */
    private static Vec3 keepHold(Surface surface, Vec3 velocity, SurfaceProbe probe) {
        // This is an identity comparison, so only the ZERO instance is short-circuited here.
        if (velocity == Vec3.ZERO || probe.touches(surface, velocity)) return velocity;
        if (surface.isWall()) {
            // Upward motion is always kept; downward only if it keeps contact.
            Vec3 across = new Vec3(velocity.x(), 0, velocity.z());
            Vec3 vertical = new Vec3(0, velocity.y(), 0);
            boolean horizontal = across.lengthSquared() > 0 && probe.touches(surface, across);
            // Upward motion is kept without probing; downward motion must hold on its own.
            boolean vertic = velocity.y() > 0 || (velocity.y() < 0 && probe.touches(surface, vertical));
            // When the motion is upward, both parts are combined instead of choosing one.
            if (horizontal && vertic && velocity.y() < 0) {
                // Both parts hold on their own but not together: keep the stronger one.
                return across.lengthSquared() >= vertical.lengthSquared() ? across : vertical;
            }
            return (horizontal ? across : Vec3.ZERO).add(vertic ? vertical : Vec3.ZERO);
        }
        Vec3 x = new Vec3(velocity.x(), 0, 0);
        Vec3 z = new Vec3(0, 0, velocity.z());
        boolean onX = velocity.x() != 0 && probe.touches(surface, x);
        boolean onZ = velocity.z() != 0 && probe.touches(surface, z);
        // Floor and ceiling motion is split along x and z, and each axis is probed on its own.
        if (onX && onZ) {
            // Both axes hold on their own but not together: keep the dominant one.
            return Math.abs(velocity.x()) >= Math.abs(velocity.z()) ? x : z;
        }
        return onX ? x : onZ ? z : Vec3.ZERO;
    }

    /** Whether a climbable wall lies in the facing direction. */
    public static boolean tallWallAhead(SurfaceProbe probe, Vec3 facing, double maxStep) {
        for (Surface wall : Surface.walls()) {
            // This uses the same 60-degree cone as INTO in fromFloor.
            if (facing.dot(wall.towards()) <= 0.5 * facing.length()) continue;
            if (climbable(wall, probe, maxStep)) return true;
        }
        return false;
    }

    /** A wall is climbable when it is touched and rises above the step height. */
    private static boolean climbable(Surface wall, SurfaceProbe probe, double maxStep) {
        return probe.touches(wall) && probe.wallAboveStep(wall, maxStep);
    }

    /** The touched wall when exactly one wall is touched, else null. */
    private static Surface onlyWallTouched(SurfaceProbe probe) {
        Surface found = null;
        for (Surface wall : Surface.walls()) {
            if (probe.touches(wall)) {
                if (found != null) return null;
                found = wall;
            }
        }
        return found;
    }

    /** The horizontal wall a vector points at, or null if it has no horizontal part. */
    static Surface wallTowards(Vec3 v) {
        if (Math.abs(v.x()) < 1.0e-9 && Math.abs(v.z()) < 1.0e-9) return null;
        // On a tie between |x| and |z|, the x axis wins.
        if (Math.abs(v.x()) >= Math.abs(v.z())) {
            return v.x() > 0 ? Surface.EAST : Surface.WEST;
        }
        return v.z() > 0 ? Surface.SOUTH : Surface.NORTH;
    }
}

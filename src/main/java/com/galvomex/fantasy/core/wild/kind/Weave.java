/*
 * Plans and runs a web-spinning errand. plan picks a random number of distinct air gaps beside
 * log, leaf or solid anchors near the mob, stores them in run.spots, sets run.goal to how many
 * were found and calls next to aim at the first one. tick walks to the gap in APPROACH, waits out
 * SPIN, places a web, then bumps run.count and calls next again until the count reaches the goal.
 * run.count indexes run.spots, so next must only ever be called with a count below the list size.
 */
package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.Terrain;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Spins webs in free gaps beside logs, leaves or solid blocks around the mob.
 *
 * <p>A run picks a few gaps up front, then for each one walks close, spins
 * for {@code spin_ticks} and places a web lasting {@code web_ticks} (scaled by
 * the web lifetime rule). Nothing is planned while wild block changes are off.
 */
public final class Weave implements WildBehavior {

    /**
     * Phase numbers line up with the order of names returned by phases(), so index 0 is "approach"
     * and 1 is "spin".
     */
    static final int APPROACH = 0;
    static final int SPIN = 1;
    /**
     * Terrain kinds an anchor may be; handed to the block search in plan.
     */
    static final Set<Terrain> ANCHORS = Set.copyOf(EnumSet.of(Terrain.LOG, Terrain.LEAVES, Terrain.SOLID));

    private final int radius;
    private final IntRange webs;
    private final int webTicks;
    private final int spinTicks;

    Weave(final JsonObjectReader r) {
        this.radius = r.integer("radius", 8, 2, 24);
        // Defaults to 2..4 webs, bounded to 1..12, and one value is drawn per plan.
        this.webs = IntRange.read(r, "webs", new IntRange(2, 4), 1, 12);
        this.webTicks = r.integer("web_ticks", 2400, 100, 72000);
        this.spinTicks = r.integer("spin_ticks", 40, 5, 400);
    }

    @Override
    public List<String> phases() {
        return List.of("approach", "spin");
    }

    @Override
    public Optional<WildRun> plan(final WildContext ctx, final WildEntry entry, final double pace) {
        // While wild block changes are off, no run is planned at all.
        if (!ctx.rules().wildBlockChanges()) {
            return Optional.empty();
        }
        final WildRun run = new WildRun(entry, pace);
        final int wanted = this.webs.pick(ctx.rng());
        final BlockPos3 centre = BlockPos3.containing(ctx.mount().position());
        // The loop may end early, keeping whatever gaps it has already collected.
        for (int i = 0; i < wanted; i++) {
            // an anchor with a free gap beside it that isn't already picked
            final Optional<BlockPos3> anchor = ctx.wild().find(centre, this.radius, 4, ANCHORS,
                pos -> Weave.gapBeside(ctx, pos).filter(gap -> !run.spots.contains(gap)).isPresent(),
                pos -> true);
            if (anchor.isEmpty()) {
                break;
            }
            // The search predicate already checked this same first gap and found it unpicked, so
            // the lookup finds it again here.
            final BlockPos3 gap = Weave.gapBeside(ctx, anchor.get()).orElseThrow();
            // Stops collecting at the first gap that may not be changed, rather than skipping past
            // it.
            if (!ctx.wild().mayChangeBlocks(gap)) {
                break;
            }
            run.spots.add(gap);
        }
        if (run.spots.isEmpty()) {
            return Optional.empty();
        }
        // The run ends once run.count reaches this number of picked gaps.
        run.goal = run.spots.size();
        if (!Weave.next(ctx, run)) {
            return Optional.empty();
        }
        return Optional.of(run);
    }

    /** The first air block beside the anchor that doesn't sit on a water source. */
    private static Optional<BlockPos3> gapBeside(final WildContext ctx, final BlockPos3 anchor) {
        // Sides are tried as +x, -x, +z, -z; an anchor with air both east and west yields the +x
        // gap.
        for (final int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            final BlockPos3 gap = anchor.offset(side[0], 0, side[1]);
            if (ctx.world().blockAt(gap) == BlockKind.AIR
                && ctx.world().blockAt(gap.below()) != BlockKind.WATER_SOURCE) {
                return Optional.of(gap);
            }
        }
        return Optional.empty();
    }

    private static boolean next(final WildContext ctx, final WildRun run) {
        final BlockPos3 gap = run.spots.get(run.count);
        run.block = gap;
        // stand on nearby ground if there is some, else head for the gap itself
        final Optional<Vec3> stand = WildKit.groundSpot(ctx, new IntRange(1, 2), Set.of(), Optional.empty())
            .filter(spot -> spot.subtract(gap.center()).length() < 4.0);
        // With no ground within 4 blocks, the target is the gap's horizontal centre at the gap's
        // own height.
        run.target = stand.orElse(new Vec3(gap.x() + 0.5, gap.y(), gap.z() + 0.5));
        run.enter(APPROACH, 0);
        return true;
    }

    @Override
    public boolean tick(final WildContext ctx, final WildRun run) {
        if (run.phase() == APPROACH) {
            final Vec3 at = ctx.mount().position();
            // With a mount width of 0.6, this counts as close within 0.3 + 2.5 = 2.8 blocks of the
            // gap centre.
            final boolean close = at.subtract(run.block.center()).length() <= ctx.mount().width() * 0.5 + 2.5;
            final WildKit.Approach going = close ? WildKit.Approach.ARRIVED : WildKit.approach(ctx, run, 0.9, 1.5);
            // A failed approach still counts as arrival when already close.
            if (going == WildKit.Approach.ARRIVED || (going == WildKit.Approach.FAILED && close)) {
                // close enough counts as arrived
                ctx.actor().stop();
                ctx.actor().face(run.block.center());
                run.enter(SPIN, this.spinTicks);
            } else if (going == WildKit.Approach.FAILED) {
                // A failed approach from farther away ends the whole run.
                return false;
            }
            return true;
        }
        ctx.actor().face(run.block.center());
        if (!run.phaseOver()) {
            return true;
        }
        // Lifetime is web_ticks times the rule's multiplier, rounded and clamped to at least 1:
        // for example 2400 × 0.5 gives 1200, and a multiplier of 0 gives 1.
        if (ctx.wild().spinWeb(run.block, (int) Math.max(1L,
                Math.min(Integer.MAX_VALUE, java.lang.Math.round(this.webTicks * ctx.rules().wildWebLifetime()))))) {
            // done is set only when a web is actually placed, but the count still advances if
            // placing fails.
            run.done = true;
        }
        run.count++;
        // next always returns true, so the run continues exactly while unspun gaps remain.
        return run.count < run.goal && Weave.next(ctx, run);
    }

    @Override
    public void clientTick(final WildView view) {
        if (view.phase() == SPIN && view.every(3)) {
            // Particles appear 0.8 blocks in front of the head, only during SPIN and throttled by
            // every(3).
            final Vec3 at = view.head().add(WildKit.facing(view.mount()).scale(0.8));
            view.effects().particles(Id.of("minecraft", "white_ash"), at, 4, 0.5, 0.0);
            // a quiet step sound every twelve ticks while spinning
            if (view.phaseTicks() % 12 == 0) {
                view.wild().localSound(Id.of("minecraft", "entity.spider.step"), at, 0.4F, 1.4F);
            }
        }
    }

    @Override
    public boolean showing(final int phase) {
        // The run is shown to clients only while spinning.
        return phase == SPIN;
    }
}

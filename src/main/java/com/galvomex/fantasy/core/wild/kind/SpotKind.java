package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.Terrain;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.Optional;
import java.util.Set;

/**
 * The shape shared by block-targeted behaviours, such as wallowing and
 * tending. Each looks for a block of its own, walks over, and plays out an
 * action there.
 *
 * Concrete kinds supply the little differences. They limit what they are
 * willing to touch through {@link #allowed}, decide whether to plan at all
 * through {@link #ready}, and reach differently through {@link #reach}.
 *
 * Its two phases are <i>approach</i> and <i>act</i>.
 */
abstract class SpotKind implements WildBehavior {

    /* phases */
    static final int APPROACH = 0;
    static final int ACT = 1;

    /** the radius the block is looked for in */
    final int radius;

    /** how long the act phase runs, in ticks */
    final IntRange ticks;

    /** relative walking / flying speed */
    final double speed;

    /** optional particle streamed from the head while it acts */
    final Optional<Id> motes;

    SpotKind(JsonObjectReader r, int defaultRadius, IntRange defaultTicks) {
        this.radius = r.integer("radius", defaultRadius, 1, 32);
        this.ticks = IntRange.read(r, "ticks", defaultTicks, 1, 12000);
        this.speed = r.number("speed", 1.0, 0.2, 3.0);
        this.motes = WildKit.id(r, "motes");
    }

    /** what this work looks for */
    abstract Set<Terrain> targets();

    /** how tall the block search reads */
    int searchHeight() {
        return 3;
    }

    /** further qualification of a candidate block, eg only empty soil */
    boolean accepts(WildContext ctx, BlockPos3 block) {
        return true;
    }

    /** the spot it works from; default is a standable cell beside the block */
    Optional<Vec3> standFor(WildContext ctx, BlockPos3 block) {
        return WildKit.standBeside(ctx, block);
    }

    /** how close it must be before it starts working */
    double reach(WildContext ctx) {
        return Math.max(0.8, ctx.mount().width() * 0.5);
    }

    /** the block itself must be permitted territory */
    boolean allowed(WildContext ctx, BlockPos3 block) {
        return true;
    }

    /** only plan when the kind says the server permits this sort of change */
    boolean ready(WildContext ctx) {
        return true;
    }

    @Override public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        if (!ready(ctx)) return Optional.empty();
        BlockPos3 centre = WildKit.below(ctx.mount()).offset(0, 1, 0);
        Optional<BlockPos3> block = ctx.wild().find(centre, radius, searchHeight(),
                targets(), pos -> accepts(ctx, pos),
                pos -> standFor(ctx, pos).isPresent());
        if (block.isEmpty()) {
            WildKit.debug(ctx, () -> entry.name() + ": nothing of " + targets() + " within " + radius);
            return Optional.empty();
        }
        if (!allowed(ctx, block.get())) {
            WildKit.debug(ctx, () -> entry.name() + ": not allowed to change " + block.get());
            return Optional.empty();
        }
        Optional<Vec3> stand = standFor(ctx, block.get());
        if (stand.isEmpty()) {
            WildKit.debug(ctx, () -> entry.name() + ": no room to stand by " + block.get());
            return Optional.empty();
        }
        WildRun run = new WildRun(entry, pace);
        run.block = block.get();
        run.target = stand.get();
        run.enter(APPROACH, 0);
        return Optional.of(run);
    }

    @Override public boolean tick(WildContext ctx, WildRun run) {
        if (run.phase() == APPROACH) {
            switch (WildKit.approach(ctx, run, speed, reach(ctx))) {
                case ARRIVED -> {
                    // face the centre of the block rather than the outside edge
                    ctx.actor().face(run.block.center());
                    run.enter(ACT, ticks.pick(ctx.rng()));
                    started(ctx, run);
                }
                case FAILED -> { return false; }
                default -> { }
            }
            return true;
        }
        if (run.phase() == ACT) {
            if (run.phaseTicks() % 10 == 0) ctx.actor().face(run.block.center());
            acting(ctx, run);
            if (run.phaseOver()) return finished(ctx, run);
            return true;
        }
        return after(ctx, run);
    }

    // ===== hooks for subclasses =====

    /** the block has been reached */
    void started(WildContext ctx, WildRun run) {}

    /** called every tick of the ACT phase */
    void acting(WildContext ctx, WildRun run) {}

    /**
     * The act phase has run its course; the return value says whether the
     * run goes on. The default marks the run done and stops.
     */
    boolean finished(WildContext ctx, WildRun run) {
        run.done = true;
        return false;
    }

    /** post-act work for kinds that keep the phase structure going */
    boolean after(WildContext ctx, WildRun run) {
        return false;
    }

    @Override public final void clientTick(WildView view) {
        // stream motes from the head while acting
        if (view.phase() == 1 && motes.isPresent() && view.every(10)) {
            view.effects().particles(motes.get(),
                    view.head().add(0, 0.3, 0), 1, 0.3, 0.02);
        }
        clientAct(view);
    }

    /** extra client-side flair for this kind, on top of the mote stream */
    void clientAct(WildView view) {}

    @Override public boolean showing(int phase) {
        return phase != APPROACH; // shown only while acting
    }
}

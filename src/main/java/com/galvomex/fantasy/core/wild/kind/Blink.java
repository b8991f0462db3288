/*
 * Performs a chain of teleports, each hop vanishing for VANISH_TICKS, staying hidden for
 * GAP_TICKS, then showing for APPEAR_TICKS. plan picks the first destination and the number of
 * hops; tick steps through the phases, teleports at the end of the vanish phase and picks each
 * later destination only after the appear phase. destination serves both: with trick set it first
 * tries a spot behind a watching player, else one random ground spot in sight. clientTick adds
 * particles and the teleport sound keyed to the same phase numbers.
 */
package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Teleport hops. The animal vanishes, waits a short gap, then reappears at a nearby ground spot
 * it could see, and repeats for {@code hops} hops. With {@code trick:true} it prefers to appear
 * just behind the nearest watching player and turns to face them.
 */
public final class Blink implements WildBehavior {

    /**
     * Phase numbers, in the order of phases(); the *_TICKS constants are each phase's fixed
     * length.
     */
    static final int VANISH = 0;
    static final int GAP = 1;
    static final int APPEAR = 2;
    static final int VANISH_TICKS = 10;
    static final int GAP_TICKS = 5;
    static final int APPEAR_TICKS = 24;
    /**
     * Players within this many blocks can be chosen as the watcher to appear behind.
     */
    static final double TRICK_RANGE = 16.0;

    private final IntRange hops;
    private final IntRange range;
    private final Id particle;
    private final Id sound;
    private final boolean trick;

    Blink(JsonObjectReader r) {
        // Hops per run, picked once in plan and stored as the run's goal.
        hops = IntRange.read(r, "hops", new IntRange(2, 4), 1, 12);
        // Distance range for ordinary hops, kept between 2 and 16 blocks.
        range = IntRange.read(r, "range", new IntRange(3, 6), 2, 16);
        particle = WildKit.id(r, "particle").orElse(Id.of("minecraft", "portal"));
        sound = WildKit.id(r, "sound").orElse(Id.of("minecraft", "entity.enderman.teleport"));
        trick = r.bool("trick", false);
    }

    @Override public List<String> phases() { return List.of("vanish", "gap", "appear"); }

    @Override
    public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        Optional<Vec3> first = destination(ctx);
        if (first.isEmpty()) return Optional.empty();
        WildRun run = new WildRun(entry, pace);
        run.target = first.get();
        // run.count tallies finished hops against this goal.
        run.goal = hops.pick(ctx.rng());
        run.enter(VANISH, VANISH_TICKS);
        return Optional.of(run);
    }

    /** A trickster does not yield to Wary; a plain hopper yields to anything. */
    @Override
    public boolean yields(WildBehavior other, int phase) {
        // Returns false only for a trickster facing Wary; every other pairing yields.
        return !trick || !(other instanceof Wary);
    }

    private Optional<Vec3> destination(WildContext ctx) {
        MountHost mount = ctx.mount();
        if (trick) {
            Optional<EntityRef> watcher = WildKit.nearestPlayer(ctx, TRICK_RANGE, true);
            if (watcher.isPresent()) {
                // Steps back along the player's horizontal facing (pitch forced to 0) by 2 plus
                // half the mount's width, e.g. 2.5 blocks for a 1-wide mount.
                Vec3 behind = watcher.get().position().subtract(
                        Vec3.fromYawPitch(watcher.get().yaw(), 0.0).scale(2.0 + mount.width() * 0.5));
                // Tries the floored height and one block up, to cope with a step behind the
                // player.
                for (int dy = 0; dy <= 1; dy++) {
                    Vec3 feet = new Vec3(behind.x(), Math.floor(behind.y()) + dy, behind.z());
                    if (ctx.actor().canStandAt(feet)) return Optional.of(feet);
                }
            }
        }
        // Only one ground spot is drawn; if it fails the sight test there is no retry, and the hop
        // is cancelled.
        Optional<Vec3> spot = WildKit.groundSpot(ctx, range, Set.of(), Optional.empty());
        // only spots in sight of the animal's eyes
        return spot.filter(feet -> ctx.world().hasLineOfSight(
                mount.eyePosition(), feet.add(0, mount.height() * 0.7, 0)));
    }

    @Override
    public boolean tick(WildContext ctx, WildRun run) {
        // The animal never walks during a blink; it is stopped every tick.
        ctx.actor().stop();
        switch (run.phase()) {
            case VANISH -> {
                if (run.phaseOver()) {
                    // The teleport happens at the end of the vanish phase; a missing target or a
                    // refused blink ends the run.
                    if (run.target == null || !ctx.actor().blinkTo(run.target)) return false;
                    run.enter(GAP, GAP_TICKS);
                    run.hide(true);
                }
            }
            case GAP -> {
                // Hidden is reapplied on every gap tick.
                run.hide(true);
                if (run.phaseOver()) {
                    run.count++;
                    // The run counts as done after the first finished hop, even if later hops are
                    // cancelled.
                    run.done = true;
                    // The nearest watcher is looked up afresh here rather than reusing the one
                    // from destination.
                    if (trick) WildKit.nearestPlayer(ctx, TRICK_RANGE, true)
                            .ifPresent(p -> ctx.actor().face(p.eyePosition()));
                    run.enter(APPEAR, APPEAR_TICKS);
                }
            }
            case APPEAR -> {
                if (run.phaseOver()) {
                    // The hop count is checked only after the appear phase, so the last hop still
                    // shows in full.
                    if (run.count >= run.goal) return false;
                    // Each further hop needs a new destination; if there is none, the run ends.
                    run.target = destination(ctx).orElse(null);
                    if (run.target == null) return false;
                    run.enter(VANISH, VANISH_TICKS);
                }
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void clientTick(WildView view) {
        MountHost mount = view.mount();
        Vec3 middle = mount.position().add(0, mount.height() * 0.5, 0);
        // Particles every other tick while vanishing, centred at half the mount's height.
        if (view.phase() == VANISH && view.every(2))
            view.effects().particles(particle, middle, 6, mount.width() * 0.6, 0.3);
        // The burst and sound fire once, on the first appear tick, with pitch between 1.0 and 1.2.
        if (view.phase() == APPEAR && view.phaseTicks() == 0) {
            view.effects().particles(particle, middle, 30, mount.width() * 0.7, 0.6);
            view.wild().localSound(sound, middle, 0.8f, 1f + (float) view.rng().nextDouble() * 0.2f);
        }
    }
}

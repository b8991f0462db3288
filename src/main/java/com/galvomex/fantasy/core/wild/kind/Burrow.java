/*
 * Runs a three-phase dig. The mount stands still while digging in, spends the under phase either
 * waiting in place or walking to a planned exit, and stands still again while digging out. plan
 * first checks through canSinkHere that the medium is underfoot; for a travelling burrower it also
 * picks the exit before sinking, so it never goes under without a place to rise. Whether it
 * travels depends only on travel.max() being above zero, and plan and tick both branch on that.
 * clientTick and its helpers dust and digSound choose block dust, lava or bubble effects and
 * sounds to match the medium.
 */
package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.Terrain;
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
 * Sinks into its medium (land, lava or water) and comes back up. {@code travel:0} sinks where it
 * stands and rises there again after {@code hide_ticks}; a travelling burrower moves to a spot a
 * few blocks away while under and surfaces there. {@code hidden} (default true) hides the animal
 * while it is under. Surfacing ends with a burst of dust and sound.
 */
public final class Burrow implements WildBehavior {

    /**
     * Where the animal sinks; fixed per species from "medium", LAND by default.
     */
    enum Medium {
        LAND, LAVA, WATER
    }

    /**
     * Phase numbers in the order of phases().
     */
    static final int DIG_IN = 0;
    static final int UNDER = 1;
    static final int DIG_OUT = 2;

    private final Medium medium;
    /**
     * On land, the terrain it may sink into, which also limits where a land burrower may come up.
     */
    private final Set<Terrain> ground;
    private final int digTicks;
    private final IntRange travel;
    private final IntRange hideTicks;
    private final int emergeTicks;
    private final boolean hidden;
    private final double speed;

    Burrow(JsonObjectReader r) {
        medium = r.enumValue("medium", Medium.class, Medium.LAND);
        // the default ground depends on the medium; "ground" still says which blocks
        // this species will sink into
        ground = WildKit.terrains(r, "ground", switch (medium) {
            case LAND -> Terrain.SOFT;
            case LAVA -> Set.of(Terrain.LAVA);
            case WATER -> Set.of(Terrain.WATER);
        });
        digTicks = r.integer("dig_ticks", 30, 5, 400);
        // Travel distance in blocks, 0 to 32; a maximum of 0 means it surfaces where it sank.
        travel = IntRange.read(r, "travel", new IntRange(6, 14), 0, 32);
        // A one-block trip is rejected at load time, so a travelling burrower aims at least 2
        // blocks out on land.
        if (travel.max() == 1) {
            throw r.error("travel", "is 0 (it comes up where it went down) or at least 2 blocks");
        }
        // Used only when not travelling; a travelling burrower stays under until its walk ends.
        hideTicks = IntRange.read(r, "hide_ticks", new IntRange(60, 160), 1, 6000);
        emergeTicks = r.integer("emerge_ticks", 25, 5, 400);
        hidden = r.bool("hidden", true);
        // Walking speed, passed both to walkTo and to the approach check while under.
        speed = r.number("speed", 1.0, 0.2, 3.0);
    }

    @Override public List<String> phases() { return List.of("dig_in", "under", "dig_out"); }

    /**
     * True for any range whose maximum is above zero, even if its minimum is 0.
     */
    boolean travels() { return travel.max() > 0; }

    /** Can this species sink into what is under it right now? */
    boolean canSinkHere(WildContext ctx) {
        MountHost mount = ctx.mount();
        // Only land checks the configured ground set; lava and water test their own fixed terrain
        // at or below the mount.
        return switch (medium) {
            // On land it must stand on a matching block and be in no fluid.
            case LAND -> mount.onGround() && !mount.inWater() && !mount.inLava()
                    && ctx.wild().isAny(WildKit.below(mount), ground);
            case LAVA -> mount.inLava() || ctx.wild().is(WildKit.below(mount), Terrain.LAVA);
            case WATER -> mount.inWater() || waterBelow(ctx);
        };
    }

    /** Water within a few blocks straight below, with only air in between. */
    private static boolean waterBelow(WildContext ctx) {
        BlockPos3 at = WildKit.below(ctx.mount());
        // Looks down at most five blocks from just below the feet: water returns true, any other
        // non-air block stops the search, and five air blocks mean no water.
        for (int d = 0; d < 5; d++) {
            if (ctx.wild().is(at.offset(0, -d, 0), Terrain.WATER)) return true;
            if (ctx.world().blockAt(at.offset(0, -d, 0)) != BlockKind.AIR) return false;
        }
        return false;
    }

    @Override
    public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        if (!canSinkHere(ctx)) {
            // The debug text is built through a supplier, so it is only assembled when
            // WildKit.debug calls it.
            WildKit.debug(ctx, () -> entry.name() + ": nothing to sink into here ("
                    + medium + ", on ground " + ctx.mount().onGround()
                    + ", in water " + ctx.mount().inWater() + ")");
            return Optional.empty();
        }
        WildRun run = new WildRun(entry, pace);
        // A travelling burrower needs its exit before it sinks.
        if (travels()) {
            Optional<Vec3> out = medium == Medium.LAND
                    ? WildKit.groundSpot(ctx, new IntRange(Math.max(2, travel.min()), travel.max()),
                            ground, Optional.empty())
                    : fluidSpot(ctx);
            if (out.isEmpty()) return Optional.empty(); // nowhere to come up: do not sink
            run.target = out.get();
        }
        // The anchor keeps the place where it went down.
        run.anchor = ctx.mount().position();
        run.enter(DIG_IN, digTicks);
        return Optional.of(run);
    }

    private Optional<Vec3> fluidSpot(WildContext ctx) {
        Terrain fluid = medium == Medium.LAVA ? Terrain.LAVA : Terrain.WATER;
        Vec3 from = ctx.mount().position();
        for (int attempt = 0; attempt < 12; attempt++) {
            // A random bearing and a distance picked from travel, for up to 12 tries.
            Vec3 flat = WildKit.around(from, ctx.rng().between(0.0, 360.0), travel.pick(ctx.rng()));
            int y = ctx.wild().floorY((int) Math.floor(flat.x()), (int) Math.floor(flat.z()),
                    (int) Math.floor(from.y()));
            // Rejects columns with no floor, or whose floor is more than 3 blocks above or below
            // the current height.
            if (y == Integer.MIN_VALUE || Math.abs(y - from.y()) > 3) continue;
            // the top of the medium must be open air to surface into
            BlockPos3 surface = new BlockPos3((int) Math.floor(flat.x()), y - 1, (int) Math.floor(flat.z()));
            if (!ctx.wild().is(surface, fluid) || ctx.world().blockAt(surface.offset(0, 1, 0))
                    != BlockKind.AIR) continue;
            // Centres the exit in that block, half a block into the fluid: a floor at 63 gives y
            // 62.5.
            return Optional.of(new Vec3(surface.x() + 0.5, y - 0.5, surface.z() + 0.5));
        }
        return Optional.empty();
    }

    @Override
    public boolean tick(WildContext ctx, WildRun run) {
        switch (run.phase()) {
            case DIG_IN -> {
                ctx.actor().stop();
                if (run.phaseOver()) {
                    // A travelling burrower gets no timer here; its under phase ends when the walk
                    // ends.
                    run.enter(UNDER, travels() ? 0 : hideTicks.pick(ctx.rng()));
                    // hidden decides whether the animal is actually invisible; the phase runs
                    // either way.
                    run.hide(hidden);
                    // If the walk cannot start, it digs out where it is.
                    if (travels() && !ctx.actor().walkTo(run.target, speed)) run.enter(DIG_OUT, emergeTicks);
                }
            }
            case UNDER -> {
                // The hidden state is reapplied every tick while under.
                run.hide(hidden);
                if (travels()) {
                    // The first under tick skips the check, since the walk was only just ordered.
                    WildKit.Approach going = run.phaseTicks() == 0 ? WildKit.Approach.ON_THE_WAY
                            : WildKit.approach(ctx, run, speed, 1.2);
                    // Arriving within 1.2 blocks and failing both lead to digging out, so a
                    // blocked path still ends with it surfacing wherever it stopped.
                    if (going != WildKit.Approach.ON_THE_WAY) run.enter(DIG_OUT, emergeTicks);
                } else if (run.phaseOver()) {
                    run.enter(DIG_OUT, emergeTicks);
                }
            }
            case DIG_OUT -> {
                ctx.actor().stop();
                // Only a full dig-out marks the run done.
                if (run.phaseOver()) { run.done = true; return false; }
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void clientTick(WildView view) {
        MountHost mount = view.mount();
        Vec3 feet = mount.position();
        BlockPos3 under = WildKit.below(mount);
        double spread = mount.width() * 0.45;
        switch (view.phase()) {
            case DIG_IN -> {
                if (view.every(2)) dust(view, under, feet.add(0, 0.1, 0), 4, spread);
                if (view.phaseTicks() % 6 == 0) digSound(view, under, feet, 0.5f);
            }
            case UNDER -> {
                // While visible under, only a sparse puff every 25 ticks and no sound.
                if (!view.hidden()) {
                    if (view.phaseTicks() % 25 == 0) dust(view, under, feet.add(0, 0.05, 0), 2, spread);
                    return;
                }
                if (view.every(2)) dust(view, under, feet.add(0, 0.05, 0), 3, spread * 0.6);
                if (view.phaseTicks() % 10 == 0) digSound(view, under, feet, 0.35f);
            }
            case DIG_OUT -> {
                // A 26-particle burst with full-volume sound on the first dig-out tick, then small
                // puffs every other tick until tick 8.
                if (view.phaseTicks() == 0) {
                    dust(view, under, feet.add(0, 0.3, 0), 26, spread + 0.3);
                    digSound(view, under, feet, 1f);
                } else if (view.phaseTicks() < 8 && view.every(2)) {
                    dust(view, under, feet.add(0, 0.2, 0), 4, spread);
                }
            }
            default -> { }
        }
    }

    /** Particles fitting the medium: block dust, lava or bubbles. */
    private void dust(WildView view, BlockPos3 under, Vec3 at, int count, double spread) {
        switch (medium) {
            case LAND -> view.wild().blockParticles(under, at, count, spread);
            // Lava uses a third of the count, at least 1: 26 gives 8, 4 gives 1.
            case LAVA -> view.effects().particles(Id.of("minecraft", "lava"), at,
                    Math.max(1, count / 3), spread, 0);
            case WATER -> view.effects().particles(Id.of("minecraft", "bubble"), at, count, spread, 0.05);
        }
    }

    private void digSound(WildView view, BlockPos3 under, Vec3 at, float volume) {
        switch (medium) {
            case LAND -> view.wild().blockSound(under, at, true, volume);
            case LAVA -> view.wild().localSound(Id.of("minecraft", "block.lava.pop"), at, volume, 0.8f);
            // Water splashes play at 60% of the requested volume.
            case WATER -> view.wild().localSound(Id.of("minecraft", "entity.generic.splash"), at,
                    volume * 0.6f, 1.1f);
        }
    }

    /**
     * Every phase is shown, hidden or not.
     */
    @Override public boolean showing(int phase) { return true; }
}

package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.EntityRef;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.Terrain;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildRun;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A flying mount hanging from a ceiling: fly to a ceiling block nearby,
 * hang beneath it for a while, and flush when a player draws close.
 *
 * <p>Phases: {@code travel → hang → flush}. The flush starts either when the
 * hang time runs out or when a player comes within {@code wake_radius}; in the
 * latter case the mount flies away from where the player stood. Either way the
 * flush lasts {@link #FLUSH_TICKS}.</p>
 *
 * <pre>{@code
 * { "kind": "roost", "radius": 12, "ticks": [400, 1200], "wake_radius": 5 }
 * }</pre>
 */
public final class Roost implements WildBehavior {
    /**
     * Phase numbers are positions in phases(): travel 0, hang 1, flush 2.
     */
    static final int TRAVEL = 0;
    static final int HANG = 1;
    static final int FLUSH = 2;
    /** How long the wake-up flare lasts, then the mount takes wing. */
    static final int FLUSH_TICKS = 25;

    private final int radius;
    private final IntRange ticks;

    private final double wakeRadius;

    Roost(JsonObjectReader r) {
        radius = r.integer("radius", 12, 2, 32);
        ticks = IntRange.read(r, "ticks", new IntRange(400, 1200), 20, 24000);
        wakeRadius = r.number("wake_radius", 5.0, 0.0, 24.0);
    }

    @Override public List<String> phases() { return List.of("travel", "hang", "flush"); }

    @Override
    public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        // Only a mount that can fly gets this run; otherwise nothing is planned.
        if (!ctx.actor().canFly()) {
            return Optional.empty();
        }
        MountHost mount = ctx.mount();
        double h = mount.height();
        BlockPos3 at = BlockPos3.containing(mount.position());
        // The roof to hang from: a solid block with air beneath it, searched
        // from just above the mount's head.
        Optional<BlockPos3> ceiling = ctx.wild().find(
            at.offset(0, (int) Math.ceil(h), 0), radius, 10, Set.of(Terrain.SOLID),
            pos -> ctx.world().blockAt(pos.below()) == BlockKind.AIR,
            pos -> hangsFrom(ctx, pos, h));
        if (ceiling.isEmpty()) {
            return Optional.empty();
        }
        WildRun run = new WildRun(entry, pace);
        run.block = ceiling.get();
        run.target = hangPoint(ceiling.get(), h);
        // Travel is entered with length 0; tick ends it on arrival or after 400 ticks.
        run.enter(TRAVEL, 0);
        return Optional.of(run);
    }

    /** Where a mount hangs from {@code ceiling}: just beneath it. */
    static Vec3 hangPoint(BlockPos3 ceiling, double height) {
        // This is where the feet go, centred on the block, so the top of the body sits 0.02 under
        // the ceiling's lower face. Example: ceiling (4, 70, -3) and height 1.5 give (4.5, 68.48,
        // -2.5).
        return new Vec3(ceiling.x() + 0.5, ceiling.y() - height - 0.02, ceiling.z() + 0.5);
    }

    /** Hanging room below a ceiling block: space for the mount, then air down through two blocks. */
    private static boolean hangsFrom(WildContext ctx, BlockPos3 pos, double height) {
        Vec3 feet = hangPoint(pos, height);
        if (!ctx.world().isSpaceFree(feet, ctx.mount().width(), height)) {
            return false;
        }
        // The two blocks under the one holding the feet must both be air, or the spot is rejected.
        BlockPos3 below = BlockPos3.containing(feet).below();
        return ctx.world().blockAt(below) == BlockKind.AIR
            && ctx.world().blockAt(below.below()) == BlockKind.AIR;
    }

    @Override
    public boolean tick(WildContext ctx, WildRun run) {
        MountHost mount = ctx.mount();
        switch (run.phase()) {
            case TRAVEL -> {
                if (run.phaseTicks() > 400) {
                    return false;
                }
                if (WildKit.flyTowards(ctx, run.target, 0.35, 0.7f)) {
                    // Hang time is drawn from ticks, which is 20 to 24000.
                    run.enter(HANG, ticks.pick(ctx.rng()));
                }
            }
            case HANG -> {
                // run.done is set from the first hang tick on, whether the hang ends by timeout or
                // by a player.
                run.done = true;
                // Drifted more than 0.3 from the roost point: ease back slowly.
                if (mount.position().subtract(run.target).length() > 0.3) {
                    WildKit.flyTowards(ctx, run.target, 0.1, 0.3f);
                } else {
                    // At the roost point: hold still, keeping the current facing.
                    ctx.actor().steer(RiderInput.idle(mount.yaw()), false);
                }
                // A nearby player wakes the roost and is remembered as the
                // place to flee from. Checked every ten ticks, not every tick.
                if (wakeRadius > 0.0 && run.phaseTicks() % 10 == 0) {
                    Optional<EntityRef> intruder =
                        WildKit.nearestPlayer(ctx, wakeRadius, false);
                    if (intruder.isPresent()) {
                        run.anchor = intruder.get().position();
                        run.enter(FLUSH, FLUSH_TICKS);
                        // Returning here skips the timeout check below on this tick.
                        return true;
                    }
                }
                if (run.phaseOver()) {
                    // A timed-out flush leaves anchor null, so the mount flies off the way it
                    // faces.
                    run.enter(FLUSH, FLUSH_TICKS);
                }
            }
            case FLUSH -> {
                // The flare-out: dive from the roost and sweep away from where
                // the disturbance came, or away from the facing if there was none.
                Vec3 from = run.anchor != null
                    ? run.anchor : mount.position().add(WildKit.facing(mount).scale(-4.0));
                // Target: 6 blocks away from "from" horizontally, and 1 below the mount.
                Vec3 away = mount.position().add(
                    mount.position().subtract(from).withY(0.0).normalize().scale(6.0))
                    .add(0.0, -1.0, 0.0); // give the dive somewhere to go
                WildKit.flyTowards(ctx, away, 0.5, 1.0f);
                if (run.phaseOver()) {
                    return false;
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Travel is not shown; hanging and flushing are.
     */
    @Override public boolean showing(int phase) { return phase != TRAVEL; }
}

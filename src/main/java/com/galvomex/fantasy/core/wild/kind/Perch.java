package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.Terrain;
import com.galvomex.fantasy.core.wild.WildBehavior;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildEntry;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildRun;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Scans rings outward for the nearest high ground at least {@code height} blocks up --
 * {@code on=high} any solid, leaf or log top, {@code on=tree} only leaves and logs -- then goes
 * there (flyers fly, others walk), perches looking around for the {@code ticks} range, and
 * flyers hop off afterwards. Never starts in water or lava.
 *
 * <p>Settings: {@code height}, {@code radius} (scan radius, in blocks), {@code ticks} (perch
 * time), {@code on} (which high ground counts).
 */
public final class Perch implements WildBehavior {

    static final int TRAVEL = 0;
    static final int PERCH = 1;
    static final int LEAVE = 2;
    static final int LEAVE_TIMEOUT = 200;
    // cap on the columns one scan may check
    static final int COLUMN_BUDGET = 1100;

    /** What counts as high ground. */
    enum On { HIGH, TREE }

    private final int height;
    private final int radius;
    private final IntRange ticks;
    private final On on;

    Perch(JsonObjectReader r) {
        this.height = r.integer("height", 4, 1, 48);
        this.radius = r.integer("radius", 16, 2, 32);
        this.ticks = IntRange.read(r, "ticks", new IntRange(200, 500), 20, 12_000);
        this.on = r.enumValue("on", On.class, On.HIGH);
    }

    @Override public List<String> phases() {
        return List.of("travel", "perch", "leave");
    }

    @Override public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double pace) {
        MountHost mount = ctx.mount();
        if (mount.inWater() || mount.inLava()) return Optional.empty();
        Set<Terrain> tops = on == On.TREE
                // tree tops only
                ? Set.copyOf(EnumSet.of(Terrain.LEAVES, Terrain.LOG))
                // any solid top, trees included
                : Set.copyOf(EnumSet.of(Terrain.SOLID, Terrain.LEAVES, Terrain.LOG));
        Optional<BlockPos3> top = highGround(ctx, BlockPos3.containing(mount.position()), tops);
        if (top.isEmpty()) return Optional.empty();
        WildRun run = new WildRun(entry, pace);
        run.target = new Vec3(top.get().x() + 0.5, top.get().y() + 1, top.get().z() + 0.5);
        run.goal = ctx.actor().canFly() ? 1 : 0;   // 1 = fly there
        run.enter(TRAVEL, 0);
        return Optional.of(run);
    }

    /** Nearest surface block at least {@code height - 1} above {@code at}, of a wanted kind, that can be stood on. */
    private Optional<BlockPos3> highGround(WildContext ctx, BlockPos3 at, Set<Terrain> tops) {
        int minY = at.y() + height - 1;
        int columns = 0;
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;   // ring R only
                    if (++columns > COLUMN_BUDGET) return Optional.empty();
                    int surface = ctx.wild().surfaceY(at.x() + dx, at.z() + dz);
                    if (surface == Integer.MIN_VALUE || surface - 1 < minY) continue;
                    BlockPos3 top = new BlockPos3(at.x() + dx, surface - 1, at.z() + dz);
                    if (!ctx.wild().isAny(top, tops)) continue;   // not on the kind of ground we want
                    if (!ctx.actor().canStandAt(new Vec3(top.x() + 0.5, top.y() + 1, top.z() + 0.5))) continue;
                    return Optional.of(top);
                }
            }
        }
        return Optional.empty();
    }

    @Override public boolean tick(WildContext ctx, WildRun run) {
        MountHost mount = ctx.mount();
        switch (run.phase()) {
            case TRAVEL -> {
                if (run.goal == 1) {
                    if (run.phaseTicks() > 400) { run.enter(LEAVE, LEAVE_TIMEOUT); return true; }
                    double across = WildKit.flat(mount.position(), run.target);
                    if (across > 1.5) {
                        WildKit.flyTowards(ctx, run.target.add(0, 2.0, 0), 0.8, 0.8f);
                    } else if (WildKit.land(ctx)) {
                        run.enter(PERCH, ticks.pick(ctx.rng()));
                    }
                    return true;
                }
                return switch (WildKit.approach(ctx, run, 1.0, 1.0)) {
                    case ARRIVED -> { run.enter(PERCH, ticks.pick(ctx.rng())); yield true; }
                    case FAILED -> false;
                    default -> true;
                };
            }
            case PERCH -> {
                ctx.actor().stop();
                run.done = true;
                if (run.phaseTicks() % 60 == 30) {
                    ctx.actor().face(WildKit.around(mount.eyePosition(), ctx.rng().between(0, 360), 8.0));
                }
                if (run.phaseOver()) {
                    if (run.goal == 1) {
                        // flyers pick a random spot nearby to hop off towards
                        run.anchor = WildKit.around(mount.position(), ctx.rng().between(0, 360), 10.0);
                        run.enter(LEAVE, LEAVE_TIMEOUT);
                    } else {
                        return false;
                    }
                }
                return true;
            }
            case LEAVE -> {
                if (run.phaseTicks() > 10 && WildKit.land(ctx) || run.phaseOver()) return false;
                if (run.phaseTicks() <= 10) {
                    // the hop: out and a touch up, for the first ticks
                    Vec3 away = run.anchor != null ? run.anchor
                            : mount.position().add(WildKit.facing(mount).scale(8.0));
                    WildKit.flyTowards(ctx, away.withY(mount.position().y() + 1.0), 0.5, 0.8f);
                }
                return true;
            }
            default -> { return false; }
        }
    }

    @Override public boolean showing(int phase) {
        return phase == PERCH;
    }
}

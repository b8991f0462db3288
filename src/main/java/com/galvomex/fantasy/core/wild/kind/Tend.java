package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.Terrain;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Tends plants in the wild. Approaches a block, then works on it for a
 * while: crops around it grow, grass blooms, saplings get bone meal, and
 * mushrooms spread onto nearby bare mycelium. {@code growth} decides what is
 * tended; {@code chance} is the crop growth chance per pass.
 *
 * Phases: approach, tend.
 */
public final class Tend extends SpotKind {

    /** gaps between passes, in ticks */
    static final int PULSE = 40;

    static final Id RED_MUSHROOM = Id.of("minecraft", "red_mushroom");
    static final Id BROWN_MUSHROOM = Id.of("minecraft", "brown_mushroom");

    enum Growth { CROPS, FLOWERS, SAPLINGS, MUSHROOMS }

    private final Growth growth;

    /** crop chance per pass */
    private final double chance;

    /** a rain-cloud of particles instead of the sparkle */
    private final boolean rain;

    Tend(JsonObjectReader r) {
        super(r, 6, new IntRange(100, 160));
        this.growth = r.enumValue("growth", Growth.class, Growth.CROPS);
        this.chance = r.number("chance", 0.35, 0.0, 1.0);
        this.rain = r.bool("rain", false);
    }

    @Override public List<String> phases() {
        return List.of("approach", "tend");
    }

    @Override Set<Terrain> targets() {
        return Set.of(switch (growth) {
            case CROPS -> Terrain.CROP;
            case FLOWERS -> Terrain.GRASS;
            case SAPLINGS -> Terrain.SAPLING;
            case MUSHROOMS -> Terrain.MYCELIUM;
        });
    }

    @Override boolean ready(WildContext ctx) {
        return ctx.rules().wildBlockChanges();
    }

    @Override boolean accepts(WildContext ctx, BlockPos3 block) {
        if (growth == Growth.FLOWERS || growth == Growth.MUSHROOMS) {
            // only blocks with air above
            return ctx.world().blockAt(block.offset(0, 1, 0)) == BlockKind.AIR;
        }
        return true;
    }

    @Override boolean allowed(WildContext ctx, BlockPos3 block) {
        return ctx.wild().mayChangeBlocks(block);
    }

    @Override void acting(WildContext ctx, WildRun run) {
        if (run.phaseTicks() % PULSE == PULSE - 1 || run.phaseOver()) {
            pulse(ctx, run);
        }
    }

    /** one pass of the tending */
    private void pulse(WildContext ctx, WildRun run) {
        BlockPos3 block = run.block;
        switch (growth) {
            case CROPS -> {
                int grew = ctx.effects().growCrops(block.center(),
                        radius / 2 + 1, chance);
                if (grew > 0) run.done = true; // the patch has something to show
            }
            case FLOWERS -> run.done |= ctx.effects().bloom(block);
            case SAPLINGS -> run.done |= ctx.wild().boneMeal(block);
            case MUSHROOMS -> {
                // spread one more mushroom onto the bare mycelium around the patch
                Optional<BlockPos3> ground = ctx.wild().find(block, 3, 2,
                        Set.of(Terrain.MYCELIUM),
                        pos -> ctx.world().blockAt(pos.offset(0, 1, 0)) == BlockKind.AIR);
                if (ground.isPresent()) {
                    run.done |= ctx.wild().plant(ground.get().offset(0, 1, 0),
                            ctx.rng().chance(0.5) ? RED_MUSHROOM : BROWN_MUSHROOM);
                }
            }
        }
    }

    @Override boolean finished(WildContext ctx, WildRun run) {
        return false; // ends the run; only a pass that took marks it done
    }

    @Override void clientAct(WildView view) {
        if (view.phase() != 1) return;
        MountHost mount = view.mount();
        if (rain) {
            // a rain cloud of particles above and ahead of the mount
            Vec3 cloud = mount.position().add(0, mount.height() + 1.2, 0)
                    .add(view.muzzle().subtract(mount.position()).scale(1.5));
            if (view.every(2)) {
                view.effects().particles(Id.of("minecraft", "falling_water"),
                        cloud, 4, 1.2, 0.0);
            }
            if (view.every(8)) {
                view.effects().particles(Id.of("minecraft", "cloud"),
                        cloud, 2, 0.8, 0.0);
            }
        } else if (view.every(8)) {
            // a sparkle above the muzzle
            view.effects().particles(Id.of("minecraft", "happy_villager"),
                    view.muzzle().add(0, 0.3, 0), 3, 0.6, 0.0);
        }
    }
}

package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.port.WorldQuery;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.Terrain;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildRun;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The forage: scratch, root, dig - and, with some {@code chance}, drop an item rolled from the
 * weighted {@code finds} table. With {@code "ore_sense": true}, while foraging it paints a sparse
 * tinted trail from its head toward recently seen ores nearby.
 */
public final class Forage extends SpotKind {

    /**
     * Index of "find" in phases().
     */
    static final int FIND = 2;
    static final int FIND_TICKS = 20;

    static final Set<Terrain> DEFAULT_TARGET = Set.copyOf(EnumSet.of(Terrain.SOIL, Terrain.GRASS));

    static final int ORE_RADIUS = 12;
    static final int ORE_LIMIT = 2;

    /** One possible find: an item, its relative likelihood, and how many to provide. */
    record Find(Id item, int weight, IntRange count) {}

    // --- config -----------------------------------------------------------------------------------
    private final Set<Terrain> target;
    private final List<Find> finds;
    private final int totalWeight;
    private final double chance;
    private final boolean oreSense;
    private final Optional<Id> sound;

    Forage(JsonObjectReader r) {
        super(r, 8, new IntRange(60, 120));
        target = WildKit.terrains(r, "target", DEFAULT_TARGET);
        finds = r.objectList("finds", f -> new Find(
                f.id("item", "minecraft"),
                f.integer("weight", 1, 1, 1_000),
                IntRange.read(f, "count", IntRange.of(1), 1, 64)));
        WildKit.checkLength(r, "finds", finds);
        // Each weight is at least 1, so a non-empty table gives nextInt below a positive bound. An
        // empty table sums to 0 and is caught by the isEmpty check before any roll.
        totalWeight = finds.stream().mapToInt(Find::weight).sum();
        // Most forages come up empty by default.
        chance = r.number("chance", 0.25, 0, 1);
        oreSense = r.bool("ore_sense", false);
        sound = WildKit.id(r, "sound");
    }

    @Override public List<String> phases() { return List.of("approach", "forage", "find"); }

    @Override Set<Terrain> targets() { return target; }

    /** Open above the spot, or the spot is not soil. */
    @Override boolean accepts(WildContext ctx, BlockPos3 block) {
        BlockKind above = ctx.world().blockAt(block.offset(0, 1, 0));
        // Non-soil targets such as grass are taken even when covered; soil needs open space above.
        return above == BlockKind.AIR || above == BlockKind.PASSABLE || !ctx.wild().is(block, Terrain.SOIL);
    }

    @Override boolean finished(WildContext ctx, WildRun run) {
        run.done = true;
        // If the rules switch finds off or the chance roll fails, nothing drops.
        if (!finds.isEmpty() && ctx.rules().wildForageFinds() && ctx.rng().chance(chance)) {
            // Weights are subtracted in table order until the roll goes negative. Example: weights
            // 3 and 1 total 4, so rolls 0 to 2 pick the first and roll 3 picks the second.
            int roll = ctx.rng().nextInt(totalWeight), pick = roll;
            for (Find f : finds) {
                pick -= f.weight();
                if (pick < 0) {
                    ctx.wild().drop(f.item(), f.count().pick(ctx.rng()),
                            WildKit.muzzle(ctx.mount()).add(0, 0.3, 0));
                    break;
                }
            }
            run.enter(FIND, FIND_TICKS);
            return true;
        }
        // The find phase runs whether or not anything dropped, so every forage ends with the same
        // held stance.
        run.enter(FIND, FIND_TICKS);
        return true;
    }

    @Override boolean after(WildContext ctx, WildRun run) {
        ctx.actor().stop();
        return !run.phaseOver();                             // the find holds the stance, then it's over
    }

    // --- the client's face ------------------------------------------------------------------------
    @Override void clientAct(WildView view) {
        Vec3 muzzle = view.muzzle();
        BlockPos3 spot = groundAt(view.world(), muzzle);
        if (view.phase() == 1) {
            if (view.every(4)) view.wild().blockParticles(spot, muzzle, 3, 0.2);
            // Sounds at phase ticks 2, 12, 22 and on, offset from the ore trail at 0, 10, 20.
            if (view.phaseTicks() % 10 == 2) {
                // The configured sound when there is one, the block's own sound otherwise.
                if (sound.isPresent()) view.wild().localSound(sound.get(), muzzle,
                        0.6f, 0.9f + (float) view.rng().nextDouble() * 0.2f);
                else view.wild().blockSound(spot, muzzle, false, 0.6f);
            }
            if (oreSense && view.phaseTicks() % 10 == 0) paintSense(view);
        } else if (view.phase() == FIND && view.phaseTicks() == 0) {
            view.wild().blockParticles(spot, muzzle.add(0, 0.2, 0), 10, 0.3);
        }
    }

    /**
     * A few stepped tinted particles along a ray from the head toward each recent ore nearby,
     * up to four blocks out.
     */
    private void paintSense(WildView view) {
        Vec3 head = view.head();
        BlockPos3 from = BlockPos3.containing(head);
        List<WorldQuery.OreSighting> seams = view.world()
                .recentOres(from, ORE_RADIUS, ORE_LIMIT, view.phaseTicks());
        for (var seam : seams) {
            Vec3 to = seam.pos().center();
            Vec3 towards = to.subtract(head);
            double length = towards.length();
            Vec3 step = towards.normalize();
            double d = 0.6;                                  // start a little away from the head
            // The trail stops at four blocks or at the ore, whichever is nearer, so an ore within
            // 0.6 gets no particles. Example: an ore 3 blocks off gets particles at 0.6, 1.3, 2.0
            // and 2.7.
            while (d < Math.min(length, 4.0)) {
                view.effects().tintedParticles(seam.rgb(), head.add(step.scale(d)), 1, 0.05);
                d += 0.7;                                    // a trail, not a beam
            }
        }
    }

    /** The block at the muzzle, or the one below it when that is air. */
    private static BlockPos3 groundAt(WorldQuery world, Vec3 muzzle) {
        BlockPos3 at = BlockPos3.containing(muzzle);
        // A muzzle in air sits above the ground, so the block below is the one being worked.
        return world.blockAt(at) == BlockKind.AIR ? at.below() : at;
    }
}

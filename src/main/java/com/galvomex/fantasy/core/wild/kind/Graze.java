package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockPos3;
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
import java.util.function.BiPredicate;

/**
 * The graze: walk to food, lower the head and eat. Unlike forage there is no finds table; when
 * done it can {@code strip} the block it ate (untamed creatures only) and {@code heal}.
 */
public final class Graze extends SpotKind {

    static final Set<Terrain> DEFAULT_FOOD =
            Set.copyOf(EnumSet.of(Terrain.GRASS, Terrain.GRASS_PLANT, Terrain.FLOWER));

    /** Terrain that may be eaten away when {@code strip} is set. */
    static final Set<Terrain> STRIPPABLE =
            Set.copyOf(EnumSet.of(Terrain.GRASS, Terrain.GRASS_PLANT, Terrain.FLOWER,
                    Terrain.NETHER_PLANT, Terrain.SEAGRASS));

    static final Id DEFAULT_SOUND = Id.of("minecraft", "entity.horse.eat");

    // --- config -----------------------------------------------------------------------------------
    private final Set<Terrain> food;
    private final boolean strip;
    private final double heal;
    private final Id sound;

    Graze(JsonObjectReader r) {
        super(r, 8, new IntRange(80, 160));
        food = WildKit.terrains(r, "food", DEFAULT_FOOD);
        strip = r.bool("strip", false);
        heal = r.number("heal", 2, 0, 40);
        sound = WildKit.id(r, "sound").orElse(DEFAULT_SOUND);
    }

    @Override public List<String> phases() { return List.of("approach", "eat"); }

    @Override public boolean tameSafe() { return true; }

    @Override Set<Terrain> targets() { return food; }

    /** Remembers the food block at or just below the muzzle. */
    @Override void started(WildContext ctx, WildRun run) {
        // If neither block holds food, run.block is left as it was.
        findUnderMuzzle(ctx.wild()::isAny, WildKit.muzzle(ctx.mount())).ifPresent(
                block -> run.block = block);
    }

    private Optional<BlockPos3> findUnderMuzzle(BiPredicate<BlockPos3, Set<Terrain>> is,
                                                Vec3 muzzle) {
        BlockPos3 at = BlockPos3.containing(muzzle);
        // The muzzle block is tried first, so food there wins over the block beneath.
        for (int dy = 0; dy >= -1; dy--) {                // at the muzzle, a rung down
            BlockPos3 pos = at.offset(0, dy, 0);
            if (is.test(pos, food)) return Optional.of(pos);
        }
        return Optional.empty();
    }

    @Override boolean finished(WildContext ctx, WildRun run) {
        // The block is checked again because it may have changed since the graze began. Tamed
        // creatures, and rules that forbid block changes, leave it intact.
        if (strip && !run.tame() && ctx.rules().wildBlockChanges() && ctx.wild().isAny(run.block, STRIPPABLE))
            ctx.wild().eat(run.block);
        // Healing applies whether or not the block was stripped; heal 0 skips it.
        if (heal > 0) ctx.mount().heal((float) heal);
        run.done = true;                 // one mouthful per graze
        // No phase follows the eat, unlike Forage, whose finished returns true to enter its find
        // phase.
        return false;
    }

    // --- the client's face ------------------------------------------------------------------------
    @Override void clientAct(WildView view) {
        if (view.phase() != 1) return;
        // The client searches again on its own every 5 ticks rather than reading run.block.
        if (view.every(5)) findUnderMuzzle(view.wild()::isAny, view.muzzle())
                .ifPresent(block -> view.wild().blockParticles(block, view.muzzle(), 3, 0.15));
        // Sounds at phase ticks 7, 21, 35 and on, every 14.
        if (view.phaseTicks() % 14 == 7) view.wild().localSound(sound,
                view.head(), 0.6f, 0.9f + (float) view.rng().nextDouble() * 0.2f);
    }
}

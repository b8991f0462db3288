/*
 * Drinking as a spot behavior: the constructor reads which liquid to use, and that choice sets the
 * terrain searched for, the fallback sound and the client particles. A spot is accepted only when
 * the block above the liquid is open, and reach grows with body width. On the client, effects play
 * only in the second phase, "drink".
 */
package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.BlockKind;
import com.galvomex.fantasy.core.port.BlockPos3;
import com.galvomex.fantasy.core.wild.IntRange;
import com.galvomex.fantasy.core.wild.Terrain;
import com.galvomex.fantasy.core.wild.WildContext;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.core.wild.WildView;

import java.util.List;
import java.util.Set;

/**
 * The drink: move to a water surface, stand with the head low to it and lap. {@code
 * liquid: "lava"} targets lava instead.
 */
public final class Drink extends SpotKind {

    private final boolean lava;
    private final Id sound;

    Drink(JsonObjectReader r) {
        super(r, 10, new IntRange(60, 120));
        String liquid = r.string("liquid", "water");
        // Any value other than "water" or "lava" fails the load, so the boolean below covers every
        // accepted case.
        if (!liquid.equals("water") && !liquid.equals("lava"))
            throw r.error("liquid", "must be water or lava");
        lava = liquid.equals("lava");
        // With no "sound" given, the default depends on the liquid.
        sound = WildKit.id(r, "sound").orElse(Id.of("minecraft",
                lava ? "block.lava.pop" : "entity.generic.drink"));
    }

    @Override public List<String> phases() { return List.of("approach", "drink"); }

    @Override public boolean tameSafe() { return true; }

    @Override Set<Terrain> targets() { return Set.of(lava ? Terrain.LAVA : Terrain.WATER); }

    /** Open at the surface: nothing solid above the liquid. */
    @Override boolean accepts(WildContext ctx, BlockPos3 block) {
        BlockKind above = ctx.world().blockAt(block.offset(0, 1, 0));
        // Any other block kind above rejects the spot.
        return above == BlockKind.AIR || above == BlockKind.PASSABLE;
    }

    /** Scales with the body's width, at least one block. */
    @Override double reach(WildContext ctx) { return Math.max(1.0, ctx.mount().width() * 0.5 + 0.4); }

    @Override void clientAct(WildView view) {
        // Phase 1 is "drink"; the approach shows nothing.
        if (view.phase() != 1) return;
        // Effects sit 0.30 below the muzzle, near the surface.
        Vec3 muzzle = view.muzzle().add(0, -0.30, 0);
        if (view.every(6)) view.effects().particles(Id.of("minecraft",
                lava ? "lava" : "splash"), muzzle, lava ? 1 : 4, 0.2, 0.0);
        // Sounds at phase ticks 4, 22, 40 and so on, with pitch between 0.8 and 1.1.
        if (view.phaseTicks() % 18 == 4) view.wild().localSound(sound,
                muzzle, 0.45f, 0.8f + (float) view.rng().nextDouble() * 0.3f);
    }
}

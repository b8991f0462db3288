package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.port.WorldQuery;

import java.util.Objects;

/**
 * The world as a wild behaviour reads it: this mount, the world around it, the wild
 * queries, the effect sink and a random source.
 */
public record WildView(
        MountHost mount,
        WorldQuery world,
        WildWorld wild,
        EffectSink effects,
        Rng rng,
        /** The phase now running. */
        int phase,
        /** Ticks into the phase; 0 on the entry tick. */
        int phaseTicks,
        /** Whether the mount is currently hidden. */
        boolean hidden
) {

    /**
     * Only the reference fields are checked. phase, phaseTicks and hidden are taken as given.
     */
    public WildView {
        Objects.requireNonNull(mount, "mount");
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(wild, "wild");
        Objects.requireNonNull(effects, "effects");
        Objects.requireNonNull(rng, "rng");
    }

    /** The mount's head position. */
    public Vec3 head() {
        return WildKit.headPosition(mount);
    }

    /** The mount's muzzle position. */
    public Vec3 muzzle() {
        return WildKit.muzzle(mount);
    }

    /** True on ticks that are a multiple of {@code interval} into the phase, and always for intervals up to 1. */
    public boolean every(int interval) {
        // Intervals of 1 or less short-circuit, so a zero interval never reaches the modulo.
        // every(20) is true at phaseTicks 0, 20, 40 and so on, including the entry tick.
        return interval <= 1 || phaseTicks % interval == 0;
    }
}

/*
 * Bundles the mount, world queries, effect output, server rules, random source and movement mode
 * that ability hooks receive, and refuses a null for any of them.
 */
package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.move.MovementMode;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.port.ServerRules;
import com.galvomex.fantasy.core.port.WorldQuery;

import java.util.Objects;

/**
 * Everything an ability is allowed to touch.
 */
public record AbilityContext(
        MountHost mount,
        WorldQuery world,
        EffectSink effects,
        ServerRules rules,
        Rng rng,
        MovementMode mode
) {
    /**
     * The checks run before the fields are assigned, so no context ever holds a null component.
     */
    public AbilityContext {
        Objects.requireNonNull(mount, "mount");
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(effects, "effects");
        Objects.requireNonNull(rules, "rules");
        Objects.requireNonNull(rng, "rng");
        Objects.requireNonNull(mode, "mode");
    }

    /**
     * Whether the mount's horizontal speed exceeds the given value.
     */
    public boolean movingFasterThan(double blocksPerTick) {
        // Vertical speed is ignored, and equal speed returns false.
        return mount.velocity().horizontalLength() > blocksPerTick;
    }
}

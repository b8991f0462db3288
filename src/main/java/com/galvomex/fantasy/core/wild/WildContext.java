package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.port.EffectSink;
import com.galvomex.fantasy.core.port.MountHost;
import com.galvomex.fantasy.core.port.ServerRules;
import com.galvomex.fantasy.core.port.WorldQuery;

import java.util.Objects;

/**
 * Everything a rider's behaviour can see and do.
 *
 * @param mount   the rider, read
 * @param world   queries on the world
 * @param wild    the wild-only views: weather, biome, time
 * @param actor   a handle on the rider's control
 * @param effects sounds and particles
 * @param rules   the server's rules
 * @param rng     the random stream
 */
public record WildContext(
		MountHost mount,
		WorldQuery world,
		WildWorld wild,
		WildActor actor,
		EffectSink effects,
		ServerRules rules,
		Rng rng) {

	/**
	 * Every part is required; a null throws at construction and names the missing field.
	 */
	public WildContext {
		Objects.requireNonNull(mount, "mount");
		Objects.requireNonNull(world, "world");
		Objects.requireNonNull(wild, "wild");
		Objects.requireNonNull(actor, "actor");
		Objects.requireNonNull(effects, "effects");
		Objects.requireNonNull(rules, "rules");
		Objects.requireNonNull(rng, "rng");
	}

	/**
	 * The world's clock, as the mount reads it.
	 *
	 * @return the current tick
	 */
	public long now() {
		// Time comes from the mount's game time, not from the world or wild views.
		return mount.gameTime();
	}
}

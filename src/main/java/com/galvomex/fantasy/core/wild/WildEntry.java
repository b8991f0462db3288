package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.Id;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One behaviour in the library: a {@link WildBehavior} made addressable, weighted,
 * cooldown-limited, conditioned, and type-gated — the things every behaviour has
 * in common.
 *
 * @param index    position in the library
 * @param name     the behaviour's name
 * @param kind     the id of the kind that reads its settings
 * @param behavior the behaviour itself
 * @param weight   how often it is drawn
 * @param cooldown ticks the rider refuses it after it ends
 * @param when     what has to be true of the place for it to start
 * @param tame     allowed on a tamed rider
 * @param babies   allowed on a young rider
 */
public record WildEntry(int index, String name, Id kind, WildBehavior behavior, int weight,
		IntRange cooldown, WildConditions when, boolean tame, boolean babies) {

	/**
	 * A name is a lowercase letter followed by up to 31 lowercase letters, digits or underscores,
	 * so 1 to 32 characters in all.
	 */
	public static final Pattern NAME = Pattern.compile("[a-z][a-z0-9_]{0,31}");

	/**
	 * The index must not be negative and the weight must be at least 1. The name must match NAME,
	 * and every reference must be non-null.
	 */
	public WildEntry {
		if (index < 0) {
			throw new IllegalArgumentException("index must be >= 0");
		}
		Objects.requireNonNull(name, "name");
		if (!NAME.matcher(name).matches()) {
			throw new IllegalArgumentException("invalid behaviour name '" + name + "'");
		}
		Objects.requireNonNull(kind, "kind");
		Objects.requireNonNull(behavior, "behavior");
		if (weight < 1) {
			throw new IllegalArgumentException("weight must be >= 1");
		}
		Objects.requireNonNull(cooldown, "cooldown");
		Objects.requireNonNull(when, "when");
	}

	/**
	 * Whether it is open to this rider at all — the things that are not the world's doing.
	 *
	 * @param isTame whether the rider is tamed
	 * @param isBaby whether the rider is young
	 * @return {@code true} when its {@code tame}/{@code babies} flags admit the rider
	 */
	public boolean allows(boolean isTame, boolean isBaby) {
		// Each flag only narrows. An untamed adult is always allowed, while a tamed baby needs
		// both tame and babies to be true.
		return (!isTame || tame) && (!isBaby || babies);
	}
}

package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.Id;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * One skill tree node: a string id, its optional branch and grid position,
 * an optional icon id, a point {@code cost} per rank, a rank cap, the
 * minimum level, prerequisite nodes ({@code requires}, all of them, and
 * {@code requiresAny}), mutually exclusive {@code excludes}, a
 * {@code capstone} flag and the per-rank {@link SkillEffect effects}.
 */
public record SkillNode(
		String id,
		Optional<String> branch,
		int x,
		int y,
		Optional<Id> icon,
		int cost,
		int maxRank,
		int level,
		List<String> requires,
		List<String> requiresAny,
		Set<String> excludes,
		boolean capstone,
		List<SkillEffect> effects) {
	
	public SkillNode {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(branch, "branch");
		Objects.requireNonNull(icon, "icon");
		// List.copyOf and Set.copyOf make the collections immutable and throw on null elements.
		// Set.copyOf also drops duplicates.
		requires = List.copyOf(requires);
		requiresAny = List.copyOf(requiresAny);
		excludes = Set.copyOf(excludes);
		effects = List.copyOf(effects);
	}
	
	/**
	 * Whether any effect of this node scales.
	 */
	public boolean scalable() {
		return effects.stream().anyMatch(SkillEffect::scalable);
	}
	
	/**
	 * A node with every effect scaled by {@code strength}; the same instance
	 * back when there is nothing to scale.
	 */
	public SkillNode scaled(double strength) {
		// Returns the same instance when nothing changes, so callers can detect "unscaled" by
		// identity.
		if (strength == 1 || !scalable()) {
			return this;
		}
		return new SkillNode(id, branch, x, y, icon, cost, maxRank, level, requires, requiresAny, excludes, capstone,
				effects.stream().map(effect -> effect.scaled(strength)).toList());
	}
	
	/**
	 * Point cost of learning all ranks of this node.
	 */
	public int totalCost() {
		// Cost 2 with max rank 3 gives 6 points.
		return cost * maxRank;
	}
}

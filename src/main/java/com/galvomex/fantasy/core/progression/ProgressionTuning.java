package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.Id;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Tuning switches on a progression: the level curve, overrides for the
 * spec's leveling and balance multipliers for stats, cooldowns, stamina and
 * skill strength, globally and per mount or tree.
 * <p>Multipliers default to `1.0` (no tuning). {@code maxLevel} {@code 0}
 * and {@code pointsPerLevel} {@code -1} keep the spec's own values
 * (see {@link #apply(ProgressionSpec, int) apply}).
 */
public record ProgressionTuning(
		LevelCurve curve,
		int maxLevel,
		int pointsPerLevel,
		double statGrowth,
		Map<MountStat, Double> stats,
		double abilityCooldown,
		double staminaDrain,
		double staminaRegen,
		double skillStrength,
		Map<Id, MountScale> mounts,
		Map<Id, TreeStrength> trees) {
	
	/**
	 * The unchanged curve, every multiplier at one.
	 */
	public static final ProgressionTuning DEFAULT =
			new ProgressionTuning(LevelCurve.DEFAULT, 0, -1, 1, Map.of(), 1, 1, 1, 1, Map.of(), Map.of());
	
	/**
	 * The most points a level may give.
	 */
	public static final int MAX_POINTS_PER_LEVEL = 5;
	
	/**
	 * @param maxLevel {@code 0} = the spec's cap stays; {@code 1} - {@code 100}
	 *                 overrides it
	 */
	public ProgressionTuning {
		// maxLevel 0 and pointsPerLevel -1 are the "keep the spec's value" markers, so they pass
		// the range checks.
		Objects.requireNonNull(curve, "curve");
		if (maxLevel < 0 || maxLevel > 100) {
			throw new IllegalArgumentException("maxLevel must be 0..100");
		}
		if (pointsPerLevel < -1 || pointsPerLevel > MAX_POINTS_PER_LEVEL) {
			throw new IllegalArgumentException("pointsPerLevel must be -1..5");
		}
		// The copy is in enum order, and every factor is checked to be finite and non-negative.
		var statCopy = new EnumMap<MountStat, Double>(MountStat.class);
		stats.forEach((stat, factor) -> statCopy.put(stat, nonNegative(factor, "stats." + stat.jsonName())));
		stats = Collections.unmodifiableMap(statCopy);
		nonNegative(statGrowth, "statGrowth");
		nonNegative(abilityCooldown, "abilityCooldown");
		nonNegative(staminaDrain, "staminaDrain");
		nonNegative(staminaRegen, "staminaRegen");
		nonNegative(skillStrength, "skillStrength");
		// Copied, so later changes to the caller's maps can't reach the tuning.
		mounts = Collections.unmodifiableMap(new LinkedHashMap<>(mounts));
		trees = Collections.unmodifiableMap(new LinkedHashMap<>(trees));
	}
	
	/**
	 * One mount's stat and cooldown multipliers.
	 */
	public record MountScale(double health, double speed, double abilityPower, double abilityCooldown) {
		public static final MountScale NONE = new MountScale(1, 1, 1, 1);
		
		public MountScale {
			nonNegative(health, "health");
			nonNegative(speed, "speed");
			nonNegative(abilityPower, "abilityPower");
			nonNegative(abilityCooldown, "abilityCooldown");
		}
	}
	
	/**
	 * One skill tree's strength: `all` over every node, `nodes` per node -
	 * the product is what scales.
	 */
	public record TreeStrength(double all, Map<String, Double> nodes) {
		public static final TreeStrength NONE = new TreeStrength(1, Map.of());
		
		public TreeStrength {
			nonNegative(all, "all");
			var copy = new LinkedHashMap<String, Double>();
			nodes.forEach((node, strength) -> copy.put(node, nonNegative(strength, node)));
			nodes = Collections.unmodifiableMap(copy);
		}
		
		public double node(String node) {
			return nodes.getOrDefault(node, 1.0);
		}
	}
	
	/**
	 * The product of the global stat multiplier and the mount's own.
	 */
	public double stat(Id mount, MountStat stat) {
		double global = stats.getOrDefault(stat, 1.0);
		MountScale own = mounts.getOrDefault(mount, MountScale.NONE);
		// Only these stats have a per-mount factor. Every other stat uses the global factor alone.
		double scale = switch (stat) {
			case MAX_HEALTH -> own.health();
			case MOVEMENT_SPEED, FLIGHT_SPEED, SWIM_SPEED -> own.speed();
			case ABILITY_POWER -> own.abilityPower();
			default -> 1.0;
		};
		return global * scale;
	}
	
	/**
	 * The product of the global ability cooldown multiplier and the mount's
	 * own.
	 */
	public double cooldown(Id mount) {
		return abilityCooldown * mounts.getOrDefault(mount, MountScale.NONE).abilityCooldown();
	}
	
	/**
	 * One node's strength on a tree: the global skill strength times the
	 * tree's and the node's.
	 */
	public double skill(Id tree, SkillNode node) {
		return skillStrength * trees.getOrDefault(tree, TreeStrength.NONE).all()
				* trees.getOrDefault(tree, TreeStrength.NONE).node(node.id());
	}
	
	/**
	 * The tree with the tuning's strengths applied to its nodes.
	 */
	public SkillTree apply(SkillTree tree) {
		return tree.scaled(node -> skill(tree.id(), node));
	}
	
	/**
	 * A spec with the tuning's cap, points and growth applied. An overridden
	 * cap is raised to {@code neededLevel} (at most 100). The same instance
	 * back when nothing changes.
	 */
	public ProgressionSpec apply(ProgressionSpec spec, int neededLevel) {
		// With an override of 30: neededLevel 40 gives 40, 150 gives 100, and 20 gives 30. Without
		// an override, neededLevel is ignored.
		int cap = maxLevel == 0 ? spec.maxLevel() : Math.max(maxLevel, Math.min(100, neededLevel));
		int points = pointsPerLevel < 0 ? spec.pointsPerLevel() : pointsPerLevel;
		Map<MountStat, StatBonus> growth = spec.growth();
		// The exact comparison keeps the spec's own map instance when unscaled, which the identity
		// check below relies on.
		if (statGrowth != 1.0) {
			var scaled = new EnumMap<MountStat, StatBonus>(MountStat.class);
			growth.forEach((stat, bonus) -> scaled.put(stat, bonus.times(statGrowth)));
			growth = scaled;
		}
		// growth is compared by identity; a new map always counts as a change.
		if (cap == spec.maxLevel() && points == spec.pointsPerLevel() && growth == spec.growth()) {
			return spec;
		}
		// The veteran level never exceeds the cap.
		return new ProgressionSpec(cap, points, spec.skillTree(), growth, Math.min(spec.veteranLevel(), cap));
	}
	
	/**
	 * Applies the mount's stat multipliers to a {@link StatBonuses} sum. The
	 * same instance back when no stat is scaled.
	 */
	public StatBonuses scale(Id mount, StatBonuses bonuses) {
		StatBonuses.Builder builder = null;
		for (MountStat stat : MountStat.values()) {
			double factor = stat(mount, stat);
			// The builder is made only when the first scaled stat appears, so an untuned mount
			// gets the same instance back.
			if (factor == 1.0) {
				continue;
			}
			if (builder == null) {
				builder = new StatBonuses.Builder();
				// Unscaled stats are copied as they are; scaled ones are added below.
				for (var entry : bonuses.asMap().entrySet()) {
					// Unscaled stats are copied once. Each scaled stat is added once in the outer
					// loop, never twice.
					if (stat(mount, entry.getKey()) == 1.0) {
						builder.add(entry.getKey(), entry.getValue());
					}
				}
			}
			StatBonus bonus = bonuses.get(stat);
			// Multiplies the percent multiplier and the flat part by the factor.
			double percent = (factor * (1.0 + bonus.percent() / 100.0) - 1.0) * 100.0;
			builder.add(stat, new StatBonus(percent, bonus.flat() * factor));
		}
		return builder == null ? bonuses : builder.build();
	}
	
	private static double nonNegative(double value, String name) {
		// The negated check also rejects NaN, which fails every comparison.
		if (!(value >= 0) || Double.isInfinite(value)) {
			throw new IllegalArgumentException(name + " must be a number >= 0");
		}
		return value;
	}
}

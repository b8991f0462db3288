package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * What one {@link SkillNode} does to its mount, per rank: a {@link Stat stat}
 * bonus on a {@link MountStat}, an {@link Ability ability} tweak, a
 * {@link Grant granted} ability or a {@link Movement movement} patch.
 * Parsed from JSON by {@link #parse}.
 */
public sealed interface SkillEffect permits SkillEffect.Stat, SkillEffect.Ability, SkillEffect.Grant, SkillEffect.Movement {
	// Bounds of scaled percentages and cooldown changes.
	double MIN_SCALE = -95;
	double MAX_SCALE = 500;
	double MAX_COOLDOWN = 300;
	double MIN_COOLDOWN = -90;
	
	/**
	 * Whether only a single rank of this effect makes sense.
	 */
	boolean singleRank();
	
	/**
	 * This effect scaled by {@code strength}; effects that don't scale return
	 * themselves.
	 */
	default SkillEffect scaled(double strength) {
		return this;
	}
	
	/**
	 * Whether any part of this effect scales at all.
	 */
	default boolean scalable() {
		return false;
	}
	
	/**
	 * A per-rank bonus on one of the shared stats.
	 */
	record Stat(MountStat stat, StatBonus perRank) implements SkillEffect {
		public Stat {
			Objects.requireNonNull(stat, "stat");
			Objects.requireNonNull(perRank, "perRank");
		}
		
		@Override
		public boolean singleRank() {
			return false;
		}
		
		@Override
		public boolean scalable() {
			return true;
		}
		
		@Override
		public SkillEffect scaled(double strength) {
			// Strength 1 returns this same instance, so SkillNode.scaled can hand back its own
			// instance too.
			if (strength == 1) {
				return this;
			}
			// The scaled percent is kept within -95 - 500 and the flat part within -1000 - 1000.
			// 40 percent at strength 20 becomes 500.
			return new Stat(stat, new StatBonus(
					clamp(perRank.percent() * strength, MIN_SCALE, MAX_SCALE),
					clamp(perRank.flat() * strength, -1000, 1000)));
		}
	}
	
	/**
	 * Tuning of one ability: percentage changes of its parameters
	 * ("scale"), a cooldown change in percent ("cooldown") and field
	 * overrides ("set").
	 */
	record Ability(Id ability, Map<String, Double> scale, double cooldownPercent, Optional<JsonObject> set) implements SkillEffect {
		public Ability {
			Objects.requireNonNull(ability, "ability");
			// Copied and unmodifiable, so the caller's map can't change the effect afterwards.
			scale = Collections.unmodifiableMap(new LinkedHashMap<>(scale));
			Objects.requireNonNull(set, "set");
			// Deep-copied so later edits to the caller's JSON don't reach the effect.
			set = set.map(JsonObject::deepCopy);
		}
		
		@Override
		public boolean singleRank() {
			// Field overrides cannot stack - repeats would rewrite the same fields.
			return set.isPresent();
		}
		
		@Override
		public boolean scalable() {
			// Only "scale" and "cooldown" scale; "set" overrides stay as they are.
			return !scale.isEmpty() || cooldownPercent != 0;
		}
		
		@Override
		public SkillEffect scaled(double strength) {
			if (strength == 1 || !scalable()) {
				return this;
			}
			var graded = new LinkedHashMap<String, Double>();
			scale.forEach((key, percent) -> graded.put(key, clamp(percent * strength, MIN_SCALE, MAX_SCALE)));
			// "set" overrides are carried over unscaled. The cooldown change is kept within -90 -
			// 300 percent.
			return new Ability(ability, graded, clamp(cooldownPercent * strength, MIN_COOLDOWN, MAX_COOLDOWN), set);
		}
	}
	
	/**
	 * A granted ability: its JSON entry as-is, its id and optionally the
	 * ability it replaces.
	 */
	record Grant(JsonObject entry, Id abilityId, Optional<Id> replaces) implements SkillEffect {
		public Grant {
			entry = entry.deepCopy();
			Objects.requireNonNull(abilityId, "abilityId");
			Objects.requireNonNull(replaces, "replaces");
		}
		
		@Override
		public boolean singleRank() {
			return true;
		}
	}
	
	/**
	 * Movement patch: the fields to set on the mount's movement.
	 */
	record Movement(JsonObject set) implements SkillEffect {
		public Movement {
			set = set.deepCopy();
		}
		
		@Override
		public boolean singleRank() {
			return true;
		}
	}
	
	/** Parses one effect object. */
	static SkillEffect parse(JsonObjectReader r) {
		String type = r.string("type");
		return switch (type) {
			case "stat" -> {
				String raw = r.string("stat");
				MountStat stat = MountStat.byJsonName(raw).orElseThrow(() -> r.error("stat",
						"unknown stat \"" + raw + "\" (known: "
								+ Arrays.stream(MountStat.values()).map(MountStat::jsonName).toList() + ")"));
				StatBonus bonus = StatBonus.fields(r);
				// An all-zero bonus is rejected rather than kept as a node that does nothing.
				if (bonus.isNone()) {
					throw r.error(null, "a stat effect needs a non-zero \"percent\" or \"flat\"");
				}
				StatBonus.checkFlat(r, "flat", stat, bonus);
				yield new Stat(stat, bonus);
			}
			case "ability" -> {
				Id ability = r.id("ability", "fantasy");
				var scale = new LinkedHashMap<String, Double>();
				r.optionalObject("scale").ifPresent(s -> {
					// Cooldowns are tuned only through the percentage, never as raw ticks in
					// "scale".
					if (s.has("cooldown_ticks")) {
						throw s.error("cooldown_ticks", "change a cooldown with the effect's \"cooldown\" percentage");
					}
					for (String key : s.raw().keySet()) {
						scale.put(key, s.number(key, 0, MIN_SCALE, MAX_SCALE));
					}
					s.finish();
				});
				double cooldown = r.number("cooldown", 0, MIN_COOLDOWN, MAX_COOLDOWN);
				Optional<JsonObject> set = r.optionalObject("set").map(s -> {
					// No schema check: the fields are kept as given.
					JsonObject copy = s.raw().deepCopy();
					for (String key : copy.keySet()) {
						s.ignore(key);
					}
					return copy;
				});
				// These fields name or gate the ability itself, so an override could not keep the
				// same ability.
				if (set.isPresent() && (set.get().has("id") || set.get().has("key") || set.get().has("unlock_level"))) {
					throw r.error("set", "can't change an ability's id, key or unlock_level (grant a new one instead)");
				}
				// An ability effect with nothing to change is rejected.
				if (scale.isEmpty() && cooldown == 0 && set.isEmpty()) {
					throw r.error(null, "an ability effect needs \"scale\", \"cooldown\" or \"set\"");
				}
				yield new Ability(ability, scale, cooldown, set);
			}
			case "grant" -> {
				JsonObjectReader entry = r.object("ability");
				JsonObject copy = entry.raw().deepCopy();
				for (String key : copy.keySet()) {
					entry.ignore(key);
				}
				Id id = entry.id("id", "fantasy");
				// Only the id is read; the rest of the entry is kept as given.
				yield new Grant(copy, id, r.optionalId("replaces", "fantasy"));
			}
			case "movement" -> {
				JsonObjectReader set = r.object("set");
				JsonObject copy = set.raw().deepCopy();
				for (String key : copy.keySet()) {
					set.ignore(key);
				}
				yield new Movement(copy);
			}
			default -> throw r.error("type", "unknown effect type \"" + type + "\" (known: stat, ability, grant, movement)");
		};
	}
	
	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}

/*
 * Decides whether a block state counts as a given Terrain for a wild beast. WATER, LAVA, LIGHT and
 * SOLID are tested straight from the state. Every other terrain goes through a rule table that the
 * static block fills once, where each rule lists block tags and block ids in the minecraft
 * namespace. The ids are turned into block objects on the first query and cached, while tags are
 * checked against the state on every call, so a state matches if its block is in the cached set or
 * it carries any listed tag.
 */
package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.wild.Terrain;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3486;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

// what each block means to a wild beast: which terrain a block state counts as.
final class WildTerrain {
	// light emission at or above which a block counts as a light source.
	static final int BRIGHT = 10;

	/**
	 * Written only by rule() during static initialization, with one entry per terrain; a second
	 * rule() call for the same terrain would replace the first. A terrain with no entry here never
	 * matches in the default case of is().
	 */
	private static final Map<Terrain, Rule> RULES = new EnumMap<>(Terrain.class);

	/**
	 * Tags stay as keys and are tested per state; the ids are turned into blocks only inside
	 * blocks().
	 */
	private record Rule(
			List<class_6862<class_2248>> tags,
			List<Id> blockIds
	) {
	}

	static {
		rule(Terrain.GRASS, List.of("grass_blocks"), "grass_block");
		rule(Terrain.GRASS_PLANT, List.of(), "short_grass", "grass", "tall_grass", "fern", "large_fern", "bush", "short_dry_grass", "tall_dry_grass");
		rule(Terrain.FLOWER, List.of("flowers", "small_flowers"));
		rule(Terrain.LEAVES, List.of("leaves"));
		rule(Terrain.LOG, List.of("logs"));
		rule(Terrain.SOIL, List.of("dirt"), "mud", "rooted_dirt", "moss_block", "farmland", "dirt_path");
		rule(Terrain.SAND, List.of("sand"), "sand", "red_sand", "suspicious_sand");
		rule(Terrain.GRAVEL, List.of(), "gravel", "suspicious_gravel");
		rule(Terrain.SNOW, List.of("snow"), "snow", "snow_block", "powder_snow");
		rule(Terrain.ICE, List.of("ice"));
		rule(Terrain.STONE, List.of("base_stone_overworld", "base_stone_nether"), "cobblestone", "mossy_cobblestone", "dripstone_block", "calcite", "tuff");
		rule(Terrain.MUSHROOM, List.of(), "brown_mushroom", "red_mushroom", "brown_mushroom_block", "red_mushroom_block", "mushroom_stem", "crimson_fungus", "warped_fungus");
		rule(Terrain.MYCELIUM, List.of(), "mycelium", "podzol");
		// crimson_fungus and warped_fungus are also listed under MUSHROOM, so those blocks count
		// as both terrains; is() tests one terrain at a time, so the overlap needs no special
		// handling.
		rule(Terrain.NETHER_PLANT, List.of(), "crimson_roots", "warped_roots", "nether_sprouts", "crimson_fungus", "warped_fungus", "twisting_vines", "twisting_vines_plant", "weeping_vines", "weeping_vines_plant");
		rule(Terrain.CHORUS, List.of(), "chorus_plant", "chorus_flower");
		rule(Terrain.BERRY_BUSH, List.of("cave_vines"), "sweet_berry_bush");
		rule(Terrain.BEEHIVE, List.of("beehives"));
		rule(Terrain.LILY_PAD, List.of(), "lily_pad", "big_dripleaf");
		rule(Terrain.SEAGRASS, List.of(), "seagrass", "tall_seagrass", "kelp", "kelp_plant");
		rule(Terrain.CORAL, List.of("corals", "coral_blocks", "wall_corals"));
		rule(Terrain.CROP, List.of("crops"));
		rule(Terrain.SAPLING, List.of("saplings"), "oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "cherry_sapling", "pale_oak_sapling", "mangrove_propagule", "azalea", "flowering_azalea");
		rule(Terrain.SOUL, List.of("soul_speed_blocks"), "soul_fire", "soul_campfire", "soul_sand", "soul_soil");
		rule(Terrain.HEAT, List.of("campfires", "fire"), "magma_block");
		rule(Terrain.END_STONE, List.of(), "end_stone");
		rule(Terrain.BAMBOO, List.of(), "bamboo", "bamboo_sapling");
		rule(Terrain.REEDS, List.of(), "sugar_cane");
		rule(Terrain.AMETHYST, List.of(), "amethyst_block", "budding_amethyst", "amethyst_cluster", "large_amethyst_bud", "medium_amethyst_bud", "small_amethyst_bud");
	}

	/**
	 * Turns plain names into a rule. For example, the GRAVEL call yields no tag keys and the ids
	 * minecraft:gravel and minecraft:suspicious_gravel. Both lists are stored as unmodifiable
	 * copies.
	 */
	private static void rule(Terrain terrain, List<String> tags, String... blocks) {
		List<class_6862<class_2248>> tagKeys = new ArrayList<>();
		for (String tag : tags) {
			tagKeys.add(class_6862.method_40092(class_7924.field_41254, Lookup.identifier(Id.of("minecraft", tag))));
		}

		List<Id> ids = new ArrayList<>();
		for (String block : blocks) {
			ids.add(Id.of("minecraft", block));
		}

		RULES.put(terrain, new Rule(List.copyOf(tagKeys), List.copyOf(ids)));
	}

	// resolved lazily on first use and cached.
	private static volatile Map<Terrain, Set<class_2248>> blocks;

	private static Map<Terrain, Set<class_2248>> blocks() {
		Map<Terrain, Set<class_2248>> resolved = blocks;
		if (resolved == null) {
			resolved = new EnumMap<>(Terrain.class);
			for (Map.Entry<Terrain, Rule> entry : RULES.entrySet()) {
				Set<class_2248> set = new HashSet<>();
				for (Id id : entry.getValue().blockIds()) {
					// An id with no registered block gives an empty Optional and is skipped, so an
					// unknown name only leaves the set smaller instead of failing.
					class_7923.field_41175.method_17966(Lookup.identifier(id)).ifPresent(set::add);
				}
				resolved.put(entry.getKey(), Set.copyOf(set));
			}

			// Assigned only after the map is fully built, so a reader that sees the volatile field
			// non-null sees complete sets. Two threads racing here would each build an equal map,
			// and either result serves.
			blocks = resolved;
		}

		return resolved;
	}

	/**
	 * LIGHT is a threshold on the value compared with BRIGHT, so 10 counts and 9 does not. SOLID
	 * needs a non-empty shape at pos and an empty fluid state, so a block holding a fluid is not
	 * SOLID.
	 */
	static boolean is(class_1937 level, class_2338 pos, class_2680 state, Terrain terrain) {
		return switch (terrain) {
			case WATER -> state.method_26227().method_15767(class_3486.field_15517);
			case LAVA -> state.method_26227().method_15767(class_3486.field_15518);
			case LIGHT -> state.method_26213() >= BRIGHT;
			case SOLID -> !state.method_26220(level, pos).method_1110() && state.method_26227().method_15769();
			default -> {
				if (state.method_26215()) {
					yield false;
				}

				// The cached id set is checked before the tags. getOrDefault covers terrains that
				// have no rule, and those fall through to false.
				if (blocks().getOrDefault(terrain, Set.of()).contains(state.method_26204())) {
					yield true;
				}

				Rule rule = RULES.get(terrain);
				if (rule != null) {
					for (class_6862<class_2248> tag : rule.tags()) {
						if (state.method_26164(tag)) {
							yield true;
						}
					}
				}

				yield false;
			}
		};
	}
}

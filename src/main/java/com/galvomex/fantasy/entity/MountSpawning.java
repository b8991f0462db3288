package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.compat.NaturalSpawns;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.math.Rng;
import com.galvomex.fantasy.core.spawn.SpawnRules;
import com.galvomex.fantasy.core.spawn.SpawnSpec;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.quest.LevelPlace;
import com.galvomex.fantasy.registry.ModEntities;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.class_1266;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1315;
import net.minecraft.class_1317;
import net.minecraft.class_1588;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2902;
import net.minecraft.class_3233;
import net.minecraft.class_3486;
import net.minecraft.class_3730;
import net.minecraft.class_5425;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_9168;
import net.minecraft.class_9169;

/**
 * Wild mount spawns: the spawn predicate of each mount type, and the companions that
 * follow a naturally spawned mount as a pack.
 */
public final class MountSpawning {
	private MountSpawning() {
	}

	/** Set while the spawn chance has already been rolled, so {@link #check} skips its own roll. */
	private static final ThreadLocal<Boolean> ROLLED = ThreadLocal.withInitial(() -> false);
	/**
	 * Volatile so a map built on one thread is seen whole by others; racing threads each build one
	 * from the catalog and the last write stays.
	 */
	private static volatile Map<class_1299<?>, MountType> byEntityType;

	/** Spot tries allowed per wanted companion. */
	private static final int TRIES_PER_COMPANION = 4;
	/** How far, in blocks, a companion may land from the first mount. */
	private static final int COMPANION_SPREAD = 5;
	/** No companion spawns this close to a player. */
	private static final double NO_SPAWN_NEAR_PLAYER = 24.0;

	/** Run with the one roll having already been made. */
	static boolean withoutRoll(BooleanSupplier check) {
		// The old value is restored, even if the check throws, so nested calls leave the outer
		// state as it was.
		boolean before = ROLLED.get();
		ROLLED.set(true);
		try {
			return check.getAsBoolean();
		} finally {
			ROLLED.set(before);
		}
	}

	/** The vanilla spawn placement type for a mount's placement. */
	public static class_9168 placementType(MountType type) {
		// No default: a new placement value breaks compilation here until it is mapped.
		return switch (type.placement()) {
			case ON_GROUND -> class_9169.field_48745;
			case IN_WATER -> class_9169.field_48743;
			case IN_LAVA -> class_9169.field_48744;
			case NO_RESTRICTIONS -> class_9169.field_48742;
		};
	}

	/** The heightmap spawn attempts use for a mount's placement. */
	public static class_2902.class_2903 heightmap(MountType type) {
		// Ground and lava placements share the last heightmap.
		return switch (type.placement()) {
			case IN_WATER -> class_2902.class_2903.field_13200;
			case NO_RESTRICTIONS -> class_2902.class_2903.field_13197;
			default -> class_2902.class_2903.field_13203;
		};
	}

	/** Spawn predicate for a mount: the mod's own rules, which natural and generation spawns
	 * answer with the wild rules, then the vanilla rules. */
	public static boolean canSpawn(class_1299<FantasyBeast> entityType, class_5425 level,
			class_3730 reason, class_2338 pos, class_5819 random) {
		// World generation counts as a natural spawn too.
		boolean generating = reason == class_3730.field_16472;
		boolean natural = reason == class_3730.field_16459 || generating;
		// The mod's check runs first; vanilla rules are consulted only when it passes.
		return check(entityType, level, pos, random, natural, generating)
			&& baseRules(entityType, level, reason, pos, random);
	}

	/** Ground mounts must also pass the vanilla mob spawn rules. */
	private static boolean baseRules(class_1299<FantasyBeast> entityType, class_5425 level,
			class_3730 reason, class_2338 pos, class_5819 random) {
		// An entity type not in the catalog can never spawn; only ground mounts face the vanilla
		// mob rules.
		return mountType(entityType)
			.map(type -> type.placement() != MountType.SpawnPlacement.ON_GROUND
				|| class_1308.method_20636(entityType, level, reason, pos, random))
			.orElse(false);
	}

	/** The catalog entry behind one of ours, when it is ours. */
	static Optional<MountType> mountType(class_1299<?> entityType) {
		Map<class_1299<?>, MountType> map = byEntityType;
		if (map == null) {
			Map<class_1299<?>, MountType> built = new IdentityHashMap<>();
			for (MountType type : MountCatalog.all()) {
				built.put(ModEntities.type(type), type);
			}
			byEntityType = map = built;
		}
		return Optional.ofNullable(map.get(entityType));
	}

	private static boolean check(class_1299<FantasyBeast> entityType, class_5425 level,
			class_2338 pos, class_5819 random, boolean natural, boolean generating) {
		Optional<MountType> type = mountType(entityType);
		if (type.isEmpty()) {
			return false;
		}
		// Any other reason only needs the mount enabled; wild rules, roll and crowding are
		// skipped.
		if (!natural) {
			return FantasyConfigs.enabled(type.get());
		}

		Optional<Wild> wild = wild(type.get(), level, pos, random, generating);
		if (wild.isEmpty()) {
			return false;
		}
		if (!ROLLED.get()) {
			// One value is drawn from the level's random to seed the roll.
			Rng rng = Rng.of(new Random(random.method_43055()));
			if (!rng.chance(SpawnRules.tryChance(wild.get().spec(), wild.get().chance(), generating))) {
				return false;
			}
		}
		// Crowding is checked even when the roll was made elsewhere.
		return !SpawnRules.crowded(wild.get().spec(), kinNearby(entityType, level, pos, wild.get().spec()));
	}

	private record Wild(SpawnSpec spec, double chance, double rate) {
	}

	/** Whether this mount may spawn in the wild at all. */
	public static boolean spawnsInWild(MountType type) {
		return FantasyConfigs.enabled(type)
			&& FantasyConfigs.wildSpawns(type)
			&& FantasyConfigs.spawnChance(type) > 0.0;
	}

	/** The wild spawn spec of a mount with its chance and rate at this spot, if the spot
	 * fits it at all. */
	private static Optional<Wild> wild(MountType type, class_5425 level, class_2338 pos, class_5819 random, boolean generating) {
		if (!spawnsInWild(type)) {
			return Optional.empty();
		}
		Optional<SpawnSpec> spec = MountData.get(false).spawn(type.id());
		if (spec.isEmpty()) {
			return Optional.empty();
		}
		// Lava mounts need lava at the spot itself, not merely nearby.
		if (type.placement() == MountType.SpawnPlacement.IN_LAVA && !level.method_8316(pos).method_15767(class_3486.field_15518)) {
			return Optional.empty();
		}

		// Water and darkness are only looked up when the spec asks for them; otherwise they count
		// as false.
		boolean water = spec.get().conditions().nearWater() && waterNearby(level, pos);
		boolean dark = spec.get().conditions().dark() && class_1588.method_20679(level, pos, random);
		SpawnRules.Site site = new SpawnRules.Site(pos.method_10264(),
			Levels.isNight(level.method_8410()), water,
			level.method_8311(pos), level.method_8314(class_1944.field_9282, pos),
			inHabitat(level, pos, spec.get(), type), dark);
		if (!SpawnRules.fits(spec.get(), site, true, true)) {
			return Optional.empty();
		}

		class_6880<class_1959> biome = level.method_23753(pos);
		double chance = SpawnRules.chance(
			FantasyConfigs.spawnChance(type),
			IntegrationSpawns.chance(type, biome, spec.get()));
		double rate = SpawnRules.rate(FantasyConfigs.spawnRate(type), IntegrationSpawns.rate(biome, spec.get()));
		// A zero chance counts as the spot not fitting.
		return chance > 0.0 ? Optional.of(new Wild(spec.get(), chance, rate)) : Optional.empty();
	}

	/**
	 * Spawns the companions of a naturally spawned mount near it, each put through the same
	 * position checks and finalisation as a natural spawn, until the pack is complete, the
	 * area is crowded or the tries run out.
	 */
	static void bringCompanions(FantasyBeast first, class_5425 level, class_1266 difficulty,
			boolean generating, class_1315 data) {
		Optional<MountType> type = mountType(first.method_5864());
		// A cancelled first spawn brings no pack.
		if (type.isEmpty() || Services.PLATFORM.spawnCancelled(first)) {
			return;
		}
		class_1299<FantasyBeast> entityType = (class_1299<FantasyBeast>) first.method_5864();
		class_2338 at = first.method_24515();
		class_5819 random = first.method_59922();

		Optional<Wild> wild = wild(type.get(), level, at, random, generating);
		if (wild.isEmpty()) {
			return;
		}
		int wanted = SpawnRules.companions(wild.get().rate(), Rng.of(new Random(random.method_43055())));
		if (wanted <= 0) {
			return;
		}
		// The first mount counts toward the cap, and each companion brought adds one.
		int kin = 1 + kinNearby(entityType, level, at, wild.get().spec());
		// Tries are capped at four per wanted companion: wanting 3 allows at most 12 tries.
		for (int tries = 0, brought = 0; brought < wanted && tries < wanted * TRIES_PER_COMPANION; tries++) {
			if (SpawnRules.crowded(wild.get().spec(), kin)) {
				return;
			}
			class_2338 spot = companionSpot(type.get(), entityType, level, at, random, generating);
			if (spot == null) {
				continue;
			}
			FantasyBeast mob = entityType.method_5883(level.method_8410(), NaturalSpawns.reason(generating));
			if (mob == null) {
				// If creation fails once, the rest of the pack is abandoned.
				return;
			}
			mob.broughtByAnother();
			/* Each companion faces its own random way. */
			float yaw = random.method_43057() * 360.0F;
			mob.method_5814(spot.method_10263() + 0.5, spot.method_10264(), spot.method_10260() + 0.5);
			mob.method_36456(yaw);
			mob.method_5847(yaw);
			mob.method_5636(yaw);

			// Checked only now, since the box depends on the position just set.
			if (confinedToChunk(level, generating) && !withinChunk(mob.method_5829(), at)) {
				continue;
			}
			if (!level.method_17892(mob)) {
				continue;
			}
			if (!Services.PLATFORM.naturalSpawnPositionOk(mob, level, generating)) {
				continue;
			}
			if (!Services.PLATFORM.finalizeNaturalSpawn(mob, level, difficulty, generating, data)) {
				continue;
			}
			level.method_30771(mob);
			brought++;
			kin++;
		}
	}

	/** A spot near the first mount that passes the placement check and the wild rules, trying
	 * its height and one above and below, or null. */
	private static class_2338 companionSpot(MountType type, class_1299<FantasyBeast> entityType,
			class_5425 level, class_2338 at, class_5819 random, boolean generating) {
		// Difference of two draws from 0 to 5 gives an offset of -5 to 5 leaning toward 0: 0 comes
		// up 6 times in 36, each of ±5 once.
		int x = at.method_10263() + random.method_43048(COMPANION_SPREAD + 1) - random.method_43048(COMPANION_SPREAD + 1);
		int z = at.method_10260() + random.method_43048(COMPANION_SPREAD + 1) - random.method_43048(COMPANION_SPREAD + 1);
		if (confinedToChunk(level, generating)) {
			// Shifting by 4 gives the 16-block chunk index, rounding down for negatives too: x =
			// -1 is in chunk -1.
			if (x >> 4 != at.method_10263() >> 4 || z >> 4 != at.method_10260() >> 4) {
				return null;
			}
		} else if (!level.method_8410().method_37118(new class_2338(x, at.method_10264(), z))
				|| level.method_18459(x + 0.5, at.method_10264(), z + 0.5, NO_SPAWN_NEAR_PLAYER, false) != null) {
			return null;
		}
		// Same height is tried first, then one above, then one below.
		for (int dy : new int[] { 0, 1, -1 }) {
			class_2338 spot = new class_2338(x, at.method_10264() + dy, z);
			if (positionOk(entityType, level, spot) && wild(type, level, spot, random, generating).isPresent()) {
				return spot;
			}
		}
		return null;
	}


	/** During generation, or in a generation region, a pack is kept to the first mount's chunk. */
	private static boolean confinedToChunk(class_5425 level, boolean generating) {
		return generating || level instanceof class_3233;
	}
	private static boolean withinChunk(class_238 box, class_2338 at) {
		return SpawnRules.withinChunk(box.field_1323, box.field_1321, box.field_1320, box.field_1324,
			at.method_10263() >> 4, at.method_10260() >> 4);
	}


	/** The vanilla spawn placement check for the entity type at this spot. */
	static boolean positionOk(class_1299<FantasyBeast> entityType, class_5425 level, class_2338 pos) {
		return class_1317.method_56558(entityType, level, pos);
	}

	/** Where the spec lists cave biomes and the spot has sky light, the spot's biome must be
	 * one of the spec's biomes or lie in the integrations' lands for the mount. */
	private static boolean inHabitat(class_5425 level, class_2338 pos, SpawnSpec spec, MountType type) {
		if (spec.caveBiomes().isEmpty() || level.method_8314(class_1944.field_9284, pos) == 0) {
			return true;
		}
		class_6880<class_1959> biome = level.method_23753(pos);
		return Stream.concat(spec.biomes().stream(), spec.optionalBiomes().stream())
			.anyMatch(entry -> LevelPlace.biomeIs(biome, entry))
			|| IntegrationSpawns.inLands(biome, type);
	}
	/** Untamed mounts of the same type around the spot, counted against the crowding cap;
	 * zero when the spec sets no cap. */
	private static int kinNearby(class_1299<FantasyBeast> entityType, class_5425 level, class_2338 pos, SpawnSpec spec) {
		// With no cap set the count is never needed, so the search is skipped.
		if (spec.conditions().maxNearby() <= 0) {
			return 0;
		}
		// 48 blocks each way makes a 96-block cube around the spot.
		double range = 48.0;
		class_238 around = new class_238(pos.method_10263() - range, pos.method_10264() - range,
			pos.method_10260() - range, pos.method_10263() + range, pos.method_10264() + range,
			pos.method_10260() + range);
		// Tame mounts of the type do not count against the cap.
		return level.method_8390(FantasyBeast.class, around,
			mount -> mount.method_5864() == entityType && !mount.isTame()).size();
	}

	/**
	 * Whether there is water within four blocks sideways, two below and one above the spot.
	 * In a generation region only blocks of the region's centre chunk are read; elsewhere a
	 * block is read only when the whole area is loaded or the block itself is.
	 */
	public static boolean waterNearby(class_5425 level, class_2338 pos) {
		if (level instanceof class_3233 region) {
			// Only the region's centre chunk is read.
			int chunkX = region.method_33561().method_8326() >> 4;
			int chunkZ = region.method_33561().method_8328() >> 4;
			// The area is 9 by 4 by 9, 324 positions.
			for (class_2338 near : class_2338.method_10097(
					pos.method_10069(-4, -2, -4), pos.method_10069(4, 1, 4))) {
				if (near.method_10263() >> 4 == chunkX && near.method_10260() >> 4 == chunkZ
						&& level.method_8316(near).method_15767(class_3486.field_15517)) {
					return true;
				}
			}
			return false;
		}
		// Only the four corners at the spot's height are tested; if all are loaded, every block is
		// read without its own check.
		boolean whole = level.method_22340(pos.method_10069(-4, 0, -4))
			&& level.method_22340(pos.method_10069(4, 0, -4))
			&& level.method_22340(pos.method_10069(-4, 0, 4))
			&& level.method_22340(pos.method_10069(4, 0, 4));
		for (class_2338 near : class_2338.method_10097(
				pos.method_10069(-4, -2, -4), pos.method_10069(4, 1, 4))) {
			if ((whole || level.method_22340(near)) && level.method_8316(near).method_15767(class_3486.field_15517)) {
				return true;
			}
		}
		return false;
	}
}

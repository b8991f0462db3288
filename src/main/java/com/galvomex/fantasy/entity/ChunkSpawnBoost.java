package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.ChunkSpawnPools;
import com.galvomex.fantasy.compat.NaturalSpawns;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.spawn.SpawnRules;
import com.galvomex.fantasy.core.spawn.SpawnSpec;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.mixin.NaturalSpawnerAccess;
import com.galvomex.fantasy.platform.Services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1299;
import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3532;
import net.minecraft.class_5425;
import net.minecraft.class_5819;
import net.minecraft.class_6880;

/**
 * Extra chunk-generation spawning for fantasy mounts: after a chunk's spawns, each mount in a spawn
 * pool gets its own roll and, on a hit, lands as a small group inside the chunk.
 *
 * <p>At most four groups are placed per call.
 */
public final class ChunkSpawnBoost {

  /**
   * Static hooks only; never instantiated.
   */
  private ChunkSpawnBoost() {
  }

  /**
   * One mount's roll. The entry is the first pool entry for that mount and supplies the entity
   * type and group count. The boost is the chance that one roll hits.
   */
  private record Candidate(MountType type, ChunkSpawnPools.Entry entry, double boost) {
  }

  /**
   * Where a boosted group tries to land: a block column of the chunk. The default picks any column
   * of the chunk; callers may supply their own choice.
   */
  @FunctionalInterface
  public interface Columns {
    /** A block column for the chunk at {@code (chunkOriginX, chunkOriginZ)}. */
    Column pick(int chunkOriginX, int chunkOriginZ, class_5819 random);
  }

  /** A block column, by x and z. */
  public record Column(int x, int z) {
  }

  /**
   * The number of starting columns one group may try before it gives up.
   */
  private static final int COLUMNS_TRIED = 8;

  /** Group spread, in blocks. */
  private static final int STEP = 5;

  /**
   * Default column: any of the chunk's 16 x 16 columns, at offsets 0..15 from the chunk origin.
   */
  private static final Columns ANYWHERE = (xo, zo, random) -> new Column(xo + random.method_43048(16),
      zo + random.method_43048(16));

  /** The hook for a pool that may land on any column of the chunk. */
  public static void afterChunkSpawns(class_5425 level, class_6880<class_1959> biome, class_1923 chunk,
      class_5819 random, ChunkSpawnPools.Pool pool) {
    // The default lets a group start anywhere in the chunk.
    afterChunkSpawns(level, biome, chunk, random, pool, ANYWHERE);
  }

  /** The hook, for one pool and where it may land. */
  public static void afterChunkSpawns(class_5425 level, class_6880<class_1959> biome,
      class_1923 chunk, class_5819 random, ChunkSpawnPools.Pool pool, Columns columns) {
    // An empty or weightless pool can't be picked, so nothing is rolled.
    if (pool.entries().isEmpty() || pool.totalWeight() <= 0) return;

    List<Candidate> candidates = candidates(biome, pool);
    if (candidates.isEmpty()) return;
    // Fisher-Yates shuffle. Once the cap of four groups is reached, no mount is always first in
    // line.
    for (int i = candidates.size() - 1; i > 0; i--) {
      int j = random.method_43048(i + 1);
      Candidate swap = candidates.get(i);
      candidates.set(i, candidates.get(j));
      candidates.set(j, swap);
    }

    int groups = 0;
    for (Candidate candidate : candidates) {
      // Cap of four groups per call, matching the class note.
      if (groups >= 4) break;
      if (random.method_43058() >= candidate.boost()) continue;
      // Only a group that lands at least one mount counts toward the cap.
      if (placeGroup(level, candidate, chunk, random, columns)) groups++;
    }
  }

  /** The pool's mount candidates, each with its odds for one roll. */
  private static List<Candidate> candidates(class_6880<class_1959> biome, ChunkSpawnPools.Pool pool) {
    // One entry per mount - the first listed carries the group's type and count.
    Map<MountType, ChunkSpawnPools.Entry> first = new LinkedHashMap<>();
    // Weights of every entry for the same mount are summed. A mount listed with weights 3 and 2 is
    // picked as if weighted 5.
    Map<MountType, Integer> weights = new LinkedHashMap<>();
    for (ChunkSpawnPools.Entry entry : pool.entries()) {
      var type = MountSpawning.mountType(entry.type());
      // Entries that aren't mounts, or carry no weight, take no part in either map.
      if (type.isEmpty() || entry.weight() <= 0) continue;
      first.putIfAbsent(type.get(), entry);
      weights.merge(type.get(), entry.weight(), Integer::sum);
    }
    List<Candidate> candidates = new ArrayList<>();
    for (var listed : first.entrySet()) {
      MountType type = listed.getKey();
      if (!MountSpawning.spawnsInWild(type)) continue;
      var spec = com.galvomex.fantasy.data.MountData.get(false).spawn(type.id());
      if (spec.isEmpty()) continue; // no spawn data for this mount

      double chance = SpawnRules.chance(FantasyConfigs.spawnChance(type),
          IntegrationSpawns.chance(type, biome, spec.get()));
      // weights.get(type) is never null here, since every key of first was also merged into
      // weights.
      double picked = SpawnRules.pickChance(pool.probability(), weights.get(type), pool.totalWeight());
      double boost = SpawnRules.boostChance(picked, SpawnRules.shippedOdds(spec.get(), true), chance);
      // Mounts left with no boost are dropped, so they are never rolled.
      if (boost > 0) candidates.add(new Candidate(type, listed.getValue(), boost));
    }
    return candidates;
  }

  /**
   * Tries to land one boosted group, trying up to {@link #COLUMNS_TRIED} columns until one takes at
   * least one mount. Returns whether any was placed.
   */
  private static boolean placeGroup(class_5425 level, Candidate candidate, class_1923 chunk,
      class_5819 random, Columns columns) {
    @SuppressWarnings("unchecked")
    class_1299<FantasyBeast> type = (class_1299<FantasyBeast>) candidate.entry().type();
    // At least one mount, even if the entry's count comes out zero or less.
    int count = Math.max(1, candidate.entry().count(random));

    int xo = chunk.method_8326();
    int zo = chunk.method_8328();
    int placed = 0;
    // Stops at the first column where any mount lands.
    for (int column = 0; column < COLUMNS_TRIED && placed == 0; column++) {
      // The starting column, clamped into the chunk
      Column start = columns.pick(xo, zo, random);
      // Clamped to xo..xo+15, so a custom Columns returning an outside column still starts inside
      // the chunk.
      int startX = Math.max(xo, Math.min(xo + 15, start.x()));
      int startZ = Math.max(zo, Math.min(zo + 15, start.z()));
      // Each attempt walks a few blocks off the last, staying inside the chunk
      int x = startX;
      int z = startZ;
      for (int i = 0; i < count; i++) {
        boolean ok = false;
        // Up to four tries per mount. The position moves after every try, including a successful
        // one, so the next mount starts from a new spot.
        for (int attempt = 0; !ok && attempt < 4; attempt++) {
          ok = spawnAt(level, type, x, z, xo, zo, random);
          // Each axis moves by the difference of two rolls in 0..4, giving -4..+4 with 0 most
          // likely.
          x += random.method_43048(STEP) - random.method_43048(STEP);
          z += random.method_43048(STEP) - random.method_43048(STEP);
          // A step out of the chunk restarts from the start column with a fresh offset. This
          // repeats until a roll lands inside.
          while (x < xo || x >= xo + 16 || z < zo || z >= zo + 16) {
            x = startX + random.method_43048(STEP) - random.method_43048(STEP);
            z = startZ + random.method_43048(STEP) - random.method_43048(STEP);
          }
        }
        // If the first mount finds no spot on this column, move on to the next column
        if (ok) placed++;
        else if (placed == 0) break;
      }
    }
    return placed > 0;
  }

  /** Drops one mount on a column if the spot, the room and the spawn rules allow it. */
  private static boolean spawnAt(class_5425 level, class_1299<FantasyBeast> type, int x, int z, int xo,
      int zo, class_5819 random) {
    // Surface position for this column and this entity type.
    class_2338 top = NaturalSpawnerAccess.fantasy$topNonCollidingPos(level, type, x, z);
    if (!type.method_5896() || !MountSpawning.positionOk(type, level, top))
      return false;
    // Wide bodies shift in from the edges so the whole hitbox stays in the chunk
    float w = type.method_17685();
    // Clamps into [xo + w, xo + 16 - w]. With width 1.4, x = xo becomes px = xo + 1.4.
    double px = class_3532.method_15350((double) x, (double) xo + w, (double) xo + 16.0 - w);
    double pz = class_3532.method_15350((double) z, (double) zo + w, (double) zo + 16.0 - w);
    class_238 body = type.method_58629(px, top.method_10264(), pz);
    if (!level.method_18026(body)) return false;

    // The block position uses the clamped coordinates, not the raw column.
    class_2338 at = class_2338.method_49637(px, top.method_10264(), pz);
    // Rules are checked through withoutRoll; this group's chance was already rolled as the boost.
    if (!MountSpawning.withoutRoll(() -> NaturalSpawns.spawnRulesOk(
        type, level, at, level.method_8409(), true)))
      return false;

    FantasyBeast mob = type.method_5883(level.method_8410(), NaturalSpawns.reason(false));
    // A type that yields no entity counts as a miss for this try.
    if (mob == null) return false;

    // One random facing in [0, 360) is applied to all three rotations.
    float yaw = random.method_43057() * 360f;
    mob.method_5814(px, top.method_10264(), pz);
    mob.method_36456(yaw);
    mob.method_5847(yaw);
    mob.method_5636(yaw);
    // The entity is added only when both checks pass. The && skips finalizing when the position
    // check fails.
    boolean ok = MountSpawning.withoutRoll(() -> Services.PLATFORM.naturalSpawnPositionOk(mob, level, true))
        && Services.PLATFORM.finalizeNaturalSpawn(mob, level,
            level.method_8404(mob.method_24515()), true, null);
    if (ok) level.method_30771(mob);
    return ok;
  }
}

package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Level settings for mounts: the level cap, points per level, an optional
 * skill tree, per-level stat growth and the veteran level.
 *
 * @param maxLevel        the level cap, 1 to {@value LevelCurve#MAX_LEVEL}
 * @param pointsPerLevel  points granted per level gained, 0 to 5 when parsed
 * @param skillTree       the skill tree, if any
 * @param growth          stat bonuses gained per level
 * @param veteranLevel    the veteran level, 1 to maxLevel
 */
public record ProgressionSpec(int maxLevel, int pointsPerLevel, Optional<Id> skillTree,
                              Map<MountStat, StatBonus> growth, int veteranLevel) {

    /** The default level cap. */
    public static final int DEFAULT_MAX_LEVEL = 30;

    /** The defaults: the default cap, one point per level, no skill tree, no growth. */
    public static final ProgressionSpec DEFAULT = new ProgressionSpec(
            DEFAULT_MAX_LEVEL, 1, Optional.empty(), Map.of(), 1);

    /**
     * The canonical constructor is written out in full, so every field is assigned explicitly
     * below.
     */
    public ProgressionSpec(int maxLevel, int pointsPerLevel, Optional<Id> skillTree,
                    Map<MountStat, StatBonus> growth, int veteranLevel) {
        if (maxLevel < 1 || maxLevel > LevelCurve.MAX_LEVEL) {
            throw new IllegalArgumentException("maxLevel must be 1.." + LevelCurve.MAX_LEVEL);
        }
        // This is checked after maxLevel, because its upper bound is maxLevel.
        if (veteranLevel < 1 || veteranLevel > maxLevel) {
            throw new IllegalArgumentException("veteranLevel must be 1.." + "maxLevel");
        }
        // Any count of zero or more passes here; parse alone limits it to 0 to 5.
        if (pointsPerLevel < 0) {
            throw new IllegalArgumentException("pointsPerLevel must be >= 0");
        }
        Objects.requireNonNull(skillTree, "skillTree");
        // The EnumMap copy keeps stats in declaration order. A null growth map throws at putAll.
        EnumMap<MountStat, StatBonus> copy = new EnumMap<>(MountStat.class);
        copy.putAll(growth);
        // The unmodifiable view wraps a private copy, so the caller's map can't change it later.
        growth = Collections.unmodifiableMap(copy);
        this.maxLevel = maxLevel;
        this.pointsPerLevel = pointsPerLevel;
        this.skillTree = skillTree;
        this.growth = growth;
        this.veteranLevel = veteranLevel;
    }

    /**
     * @param stat a stat
     * @return its per-level bonus, {@link StatBonus#NONE} when it doesn't grow
     */
    public StatBonus growth(MountStat stat) {
        return growth.getOrDefault(stat, StatBonus.NONE);
    }

    /**
     * Points owed at a level: {@code pointsPerLevel} per level passed, up to the cap.
     *
     * @param level 1+
     * @return points to grant
     */
    public int pointsAt(int level) {
        // Level 1 owes nothing. For example, with a cap of 30 and 2 points per level, level 10
        // owes 18 and level 50 owes 58. Levels of 0 or below owe 0.
        return Math.max(0, Math.min(level, maxLevel) - 1) * pointsPerLevel;
    }

    /**
     * Parses a progression block.
     *
     * @param r the block
     * @return the spec
     */
    public static ProgressionSpec parse(JsonObjectReader r) {
        int maxLevel = r.integer("max_level", DEFAULT_MAX_LEVEL, 1, LevelCurve.MAX_LEVEL);
        int points = r.integer("points_per_level", 1, 0, 5);
        Optional<Id> tree = r.optionalId("skill_tree", "fantasy");
        // This is read after max_level because its upper bound is the parsed cap.
        int veteran = r.integer("veteran_level", 1, 1, maxLevel);
        Map<MountStat, StatBonus> growth = new EnumMap<>(MountStat.class);
        r.optionalObject("growth").ifPresent(g -> {
            // The raw keys are walked, so a misspelled stat is reported by name.
            for (String key : g.raw().keySet()) {
                MountStat stat = MountStat.byJsonName(key).orElseThrow(() -> g.error(key,
                        "unknown stat (known: "
                                + Arrays.stream(MountStat.values()).map(MountStat::jsonName).toList() + ")"));
                StatBonus bonus = StatBonus.parse(g, key);
                StatBonus.checkFlat(g, key, stat, bonus);
                growth.put(stat, bonus);
            }
            g.finish();
        });
        r.finish();
        return new ProgressionSpec(maxLevel, points, tree, growth, veteran);
    }
}

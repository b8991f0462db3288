package com.galvomex.fantasy.core.stats;

import java.util.Optional;

/**
 * The stats a {@link StatsSpec} can define, each with its JSON key and the bounds its values must
 * lie within.
 *
 * <p>A {@link StatsSpec} must carry every {@code required} key. It may omit a non-required key, and
 * the stat is then absent rather than defaulting to {@code 0}.
 */
public enum StatKey {
    /**
     * Declaration order is the slot order in RolledStats and the order in which stats are rolled.
     * Reordering or inserting a key changes which draw each stat gets from a seeded rng.
     */
    MAX_HEALTH("max_health", 1, 1024, true),
    MOVEMENT_SPEED("movement_speed", 0, 1024, true),
    JUMP_STRENGTH("jump_strength", 0, 2, true),
    ARMOR("armor", 0, 30, false),
    ARMOR_TOUGHNESS("armor_toughness", 0, 20, false),
    ATTACK_DAMAGE("attack_damage", 0, 2048, false),
    KNOCKBACK_RESISTANCE("knockback_resistance", 0, 1, false),
    STEP_HEIGHT("step_height", 0, 10, false);

    private final String jsonName;
    private final double lowerBound;
    private final double upperBound;
    private final boolean required;

    StatKey(String jsonName, double lowerBound, double upperBound, boolean required) {
        this.jsonName = jsonName;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.required = required;
    }

    /** The exact {@code stats} JSON key. */
    public String jsonName() {
        return jsonName;
    }

    /** Lowest magnitude accepted for this stat, inclusive. */
    public double lowerBound() {
        return lowerBound;
    }

    /** Highest magnitude accepted for this stat, inclusive. */
    public double upperBound() {
        return upperBound;
    }

    /** Whether a {@link StatsSpec} must define this stat. */
    public boolean required() {
        return required;
    }

    public static Optional<StatKey> byJsonName(String jsonName) {
        // The match on the JSON key is exact and case-sensitive. An unknown name gives empty.
        for (StatKey key : values()) {
            if (key.jsonName.equals(jsonName)) return Optional.of(key);
        }
        return Optional.empty();
    }
}

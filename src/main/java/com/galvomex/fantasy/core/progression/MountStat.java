package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.stats.StatKey;

import java.util.Locale;
import java.util.Optional;

/**
 * The stats a {@link StatBonus} can grant a mount, by name. Some map to a host
 * attribute; the rest have none.
 */
public enum MountStat {

    /** Maximum health. */
    MAX_HEALTH(StatKey.MAX_HEALTH),
    /** Base movement speed. */
    MOVEMENT_SPEED(StatKey.MOVEMENT_SPEED),
    /** Jump strength. */
    JUMP_STRENGTH(StatKey.JUMP_STRENGTH),
    /** Armor points. */
    ARMOR(StatKey.ARMOR),
    /** Armor toughness. */
    ARMOR_TOUGHNESS(StatKey.ARMOR_TOUGHNESS),
    /** Attack damage. */
    ATTACK_DAMAGE(StatKey.ATTACK_DAMAGE),
    /** Knockback resistance. */
    KNOCKBACK_RESISTANCE(StatKey.KNOCKBACK_RESISTANCE),
    /** Flight speed. */
    FLIGHT_SPEED(null),
    /** Swim speed. */
    SWIM_SPEED(null),
    /** Stamina. */
    STAMINA(null),
    /** Ability power. */
    ABILITY_POWER(null),
    /** Ability haste. */
    ABILITY_HASTE(null);

    /** The host attribute this stat raises, or null when it has none. */
    private final StatKey attribute;

    MountStat(StatKey attribute) {
        this.attribute = attribute;
    }

    /**
     * The attribute this stat raises, for the host to apply.
     *
     * @return the attribute key, or empty when the stat has none
     */
    public Optional<StatKey> attribute() {
        // This is empty for FLIGHT_SPEED through ABILITY_HASTE, which were built with null.
        return Optional.ofNullable(attribute);
    }

    /**
     * @return the name JSON spells this stat by: its name in lowercase
     */
    public String jsonName() {
        // Locale.ROOT keeps the lowercasing the same under any default locale. Renaming a constant
        // changes its JSON key.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Looks a stat up by its exact JSON name.
     *
     * @param name the JSON key
     * @return the stat, or empty when {@code name} names none
     */
    public static Optional<MountStat> byJsonName(String name) {
        // The match is exact and case-sensitive: "MAX_HEALTH" finds nothing, and null gives empty.
        for (MountStat stat : values()) {
            if (stat.jsonName().equals(name)) {
                return Optional.of(stat);
            }
        }
        return Optional.empty();
    }
}

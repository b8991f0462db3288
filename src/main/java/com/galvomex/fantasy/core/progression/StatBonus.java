package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonElement;

/**
 * One axis of stat change from a single skill, before every contribution is
 * merged: {@code percent} of the stat's base value, plus a {@code flat} offset
 * (only stats with a real {@link net.minecraft.world.entity.ai.attributes.Attribute}
 * have one).
 *
 * <p>Immutable and trivially mergeable.
 */
public record StatBonus(double percent, double flat) {
    /**
     * Also what StatBonuses.get returns for a stat with no entry.
     */
    public static final StatBonus NONE = new StatBonus(0, 0);

    /** Percentage range a data pack may assign. */
    public static final double MIN_PERCENT = -95;
    public static final double MAX_PERCENT = 500;

    /** Flat range a data pack may assign, in the attribute's own units. */
    public static final double MIN_FLAT = -1000;
    public static final double MAX_FLAT = 1000;

    public boolean isNone() {
        return percent == 0 && flat == 0;
    }

    public StatBonus plus(StatBonus other) {
        return new StatBonus(percent + other.percent, flat + other.flat);
    }

    public StatBonus times(double factor) {
        return new StatBonus(percent * factor, flat * factor);
    }

    /** Applies this bonus to a base value: percentage first, then the flat offset. */
    public double apply(double base) {
        // Example: base 10, percent 50 and flat 2 give 10 × 1.5 + 2 = 17.
        return base * (1.0 + percent / 100.0) + flat;
    }

    /**
     * Reads a stat value that is either a bare number (shorthand for a pure
     * percentage) or an object with {@code percent} and {@code flat}.
     */
    static StatBonus parse(JsonObjectReader parent, String key) {
        JsonElement raw = parent.raw().get(key);
        // A bare number such as 25 means 25 percent and 0 flat. A missing key or any other type is
        // read as an object.
        if (raw != null && raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isNumber()) {
            return new StatBonus(parent.number(key, 0, MIN_PERCENT, MAX_PERCENT), 0);
        }
        JsonObjectReader object = parent.object(key);
        StatBonus bonus = fields(object);
        object.finish();
        return bonus;
    }

    /** Rejects a {@code flat} offset on a stat that has no attribute to offset,
     * so a non-functional value can't be written and silently ignored. */
    static void checkFlat(JsonObjectReader r, String key, MountStat stat, StatBonus bonus) {
        // A zero flat passes on every stat, so the object form is always allowed for percentages.
        if (bonus.flat() != 0 && stat.attribute().isEmpty()) {
            throw r.error(key, stat.jsonName() + " only takes a percentage");
        }
    }

    static StatBonus fields(JsonObjectReader object) {
        return new StatBonus(
                object.number("percent", 0, MIN_PERCENT, MAX_PERCENT),
                object.number("flat", 0, MIN_FLAT, MAX_FLAT));
    }
}

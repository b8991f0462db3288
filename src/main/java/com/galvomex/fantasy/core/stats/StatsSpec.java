package com.galvomex.fantasy.core.stats;

import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A {@code stats} range set: every required stat has a range, optional stats may have one.
 *
 * @param ranges per-stat ranges. Required stats are present and omissible ones may be absent, see {@code StatKey}'s class doc
 * @param breeding how children of this archetype inherit
 */
public record StatsSpec(Map<StatKey, StatRange> ranges, BreedingSpec breeding) {

    public StatsSpec {
        Objects.requireNonNull(breeding, "breeding");
        // Copy, don't alias: later changes to the caller's map must not bypass the checks below.
        EnumMap<StatKey, StatRange> copy = new EnumMap<>(StatKey.class);
        // A key mapped to null counts as absent in the checks below.
        copy.putAll(ranges);
        for (StatKey key : StatKey.values()) {
            StatRange range = copy.get(key);
            if (range == null) {
                if (key.required()) throw new IllegalArgumentException("Missing required stat " + key.jsonName());
                continue;
            }
            // Direct construction gets the same bound rule that parsing enforces earlier with
            // field-precise errors.
            if (range.min() < key.lowerBound() || range.max() > key.upperBound()) {
                throw new IllegalArgumentException("Stat " + key.jsonName() + " range " + range
                        + " is outside [" + key.lowerBound() + ", " + key.upperBound() + "]");
            }
        }
        // This is an unmodifiable view of a private copy, so the record's map never changes after
        // construction.
        ranges = Collections.unmodifiableMap(copy);
    }

    public Optional<StatRange> range(StatKey key) {
        return Optional.ofNullable(ranges.get(key));
    }

    /** The stats this spec manages. */
    public Set<StatKey> keys() {
        return ranges.keySet();
    }

    public static StatsSpec read(JsonObjectReader reader) {
        EnumMap<StatKey, StatRange> ranges = new EnumMap<>(StatKey.class);
        for (StatKey key : StatKey.values()) {
            // A stat that is not required is genuinely optional: its absence means
            // "not applicable". Every key read is acknowledged, present or not.
            if (key.required() || reader.has(key.jsonName())) {
                ranges.put(key, readRange(reader, key));
            } else {
                reader.ignore(key.jsonName());
            }
        }
        // A missing breeding object means BreedingSpec.DEFAULT, which averages with random at
        // weight 1.
        BreedingSpec breeding = reader.optionalObject("breeding")
                .map(BreedingSpec::read)
                .orElse(BreedingSpec.DEFAULT);
        // Runs only after every key, including breeding, has been read or ignored.
        reader.finish();
        return new StatsSpec(ranges, breeding);
    }

    private static StatRange readRange(JsonObjectReader reader, StatKey key) {
        String name = key.jsonName();
        // A single scalar value is a fixed stat: `"stat": 3.0`.
        // A range is the `{min,max}` object form, whose bounds are both required.
        if (reader.has(name) && reader.raw().get(name).isJsonPrimitive()) {
            double value = reader.number(name);
            // A fixed value is held to the same stat bounds as min and max.
            checkBounds(reader, name, key, value);
            return StatRange.fixed(value);
        }
        JsonObjectReader range = reader.object(name);
        double min = range.number("min");
        double max = range.number("max");
        range.finish();
        checkBounds(range, "min", key, min);
        checkBounds(range, "max", key, max);
        // Checked here so the error names the stat. StatRange would otherwise throw without any
        // field context.
        if (min > max) throw reader.error(name, "min (" + min + ") must not exceed max (" + max + ")");
        return StatRange.of(min, max);
    }

    /**
     * Enforces a stat's {@link StatKey#lowerBound()}/{@link StatKey#upperBound()} at parse time,
     * with a field-precise {@link JsonObjectReader#error} naming the offending field.
     */
    private static void checkBounds(JsonObjectReader reader, String field, StatKey key, double value) {
        if (value < key.lowerBound() || value > key.upperBound()) {
            throw reader.error(field, "must be between " + key.lowerBound() + " and " + key.upperBound()
                    + " but was " + value);
        }
    }
}

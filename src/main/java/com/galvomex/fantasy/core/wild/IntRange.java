package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Rng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * An inclusive whole-number range, written as a single number or as
 * {@code [min, max]}.
 */
public record IntRange(int min, int max) {

    public IntRange {
        // Equal bounds make a fixed value.
        if (min > max) throw new IllegalArgumentException("min " + min + " is above max " + max);
    }

    /** A fixed value. */
    public static IntRange of(int value) {
        return new IntRange(value, value);
    }

    /** A uniform whole number from the range. */
    public int pick(Rng rng) {
        // For [2, 5], nextInt(4) gives 0 to 3, so 2 to 5; a fixed value draws nothing from rng.
        return min == max ? min : min + rng.nextInt(max - min + 1);
    }

    /**
     * Reads a range that must lie within {@code lowest} and {@code highest},
     * or returns {@code fallback} when the key is absent.
     */
    public static IntRange read(JsonObjectReader reader, String key,
                                IntRange fallback, int lowest, int highest) {
        if (!reader.has(key)) {
            reader.ignore(key);
            return fallback;
        }
        JsonElement raw = reader.raw().get(key);
        IntRange range;
        if (raw.isJsonArray()) {
            JsonArray array = reader.array(key);
            // Exactly two entries, both numbers.
            if (array.size() != 2 || !isNumber(array.get(0)) || !isNumber(array.get(1))) {
                throw reader.error(key, "expected a number or [min, max] but got " + raw);
            }
            // Whole numbers only: 2.7 is an error, not 2.
            int lo = whole(reader, key, array.get(0));
            int hi = whole(reader, key, array.get(1));
            // Reported through the reader, so the message names the key.
            if (lo > hi) throw reader.error(key, "min " + lo + " is above max " + hi);
            range = new IntRange(lo, hi);
        } else {
            // A single number.
            range = of(reader.integer(key, fallback.min));
        }
        // Both forms are bound-checked; the fallback is returned earlier and is not.
        if (range.min < lowest || range.max > highest) {
            throw reader.error(key, "must be between " + lowest + " and " + highest + " but was " + range);
        }
        return range;
    }

    private static boolean isNumber(JsonElement element) {
        return element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber();
    }

    private static int whole(JsonObjectReader reader, String key, JsonElement element) {
        double value = element.getAsDouble();
        // Math.rint leaves a whole value unchanged, so any fraction makes them differ.
        if (value != Math.rint(value)) {
            throw reader.error(key, "expected whole numbers but got " + value);
        }
        // The narrowing cast clamps out-of-range values to the int limits, so 3e10 becomes
        // 2147483647, which the bounds check then judges.
        return (int) value;
    }

    @Override
    public String toString() {
        // Prints the same two forms read() accepts.
        return min == max ? String.valueOf(min) : "[" + min + ", " + max + "]";
    }
}

package com.galvomex.fantasy.core.stats;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

/**
 * A concrete, rolled set of stat magnitudes.
 *
 * <p>Backed by an array slot per {@link StatKey}, with {@link Double#NaN} as the "not rolled"
 * sentinel, so {@link Breeding breeding}, {@link StatRoller#complete completion} and
 * {@link StatRoller#fit fitting} fill one flat array per pass. NaN can never be a stored
 * magnitude ({@link #of} rejects non-finite values), so it is free to mean absence; the public
 * surface still speaks {@link OptionalDouble} and never leaks it.
 *
 * <p>Absence is distinct from zero: a stat with no value is simply {@linkplain #has(StatKey) absent}.
 */
public final class RolledStats {

    /** Cached {@link StatKey#values()}. */
    private static final StatKey[] KEYS = StatKey.values();

    /** A set with every stat absent. */
    public static final RolledStats EMPTY = new RolledStats(emptyValues());

    /** One slot per stat; {@link Double#NaN} means absent. */
    private final double[] values;

    /**
     * The array is kept as given, without copying. Whoever hands one over must not write to it
     * afterwards.
     */
    private RolledStats(double[] values) {
        this.values = values;
    }

    /** A fresh array with every slot absent (NaN). */
    static double[] emptyValues() {
        double[] values = new double[KEYS.length];
        Arrays.fill(values, Double.NaN);
        return values;
    }

    /** Wraps an array the caller hands over. */
    static RolledStats wrap(double[] values) {
        // Precondition: the length is StatKey.values().length and each slot is finite or NaN.
        // Nothing here checks either.
        return new RolledStats(values);
    }

    /** Builds a set from a key-to-magnitude map; absent keys stay absent. Rejects non-finite values. */
    public static RolledStats of(Map<StatKey, Double> values) {
        double[] slots = emptyValues();
        for (Map.Entry<StatKey, Double> entry : values.entrySet()) {
            // A null or non-finite magnitude is rejected, so NaN can never enter through this
            // path.
            slots[entry.getKey().ordinal()] = requireFinite(entry.getKey(), entry.getValue());
        }
        return new RolledStats(slots);
    }

    /**
     * The key-wise fill {@code fallback} underneath this set: every absent stat of this set
     * is taken from {@code fallback}, every present stat is kept. The result is present wherever
     * either set is present.
     */
    public RolledStats orElse(RolledStats fallback) {
        // A stat absent from both sets stays NaN, and so absent, in the result. This set itself is
        // left unchanged.
        double[] merged = values.clone();
        for (int i = 0; i < merged.length; i++) {
            if (Double.isNaN(merged[i])) merged[i] = fallback.values[i];
        }
        return new RolledStats(merged);
    }

    public boolean has(StatKey key) {
        return !Double.isNaN(values[key.ordinal()]);
    }

    public OptionalDouble get(StatKey key) {
        double v = values[key.ordinal()];
        return Double.isNaN(v) ? OptionalDouble.empty() : OptionalDouble.of(v);
    }

    /** The present magnitude, or {@code fallback} if this key is absent. */
    public double get(StatKey key, double fallback) {
        double v = values[key.ordinal()];
        return Double.isNaN(v) ? fallback : v;
    }

    /** Returns a copy with one stat set; everything else unchanged. */
    public RolledStats with(StatKey key, double value) {
        double[] copy = values.clone();
        // The finiteness check matters here: storing NaN would silently turn the stat absent.
        copy[key.ordinal()] = requireFinite(key, value);
        return new RolledStats(copy);
    }

    public boolean isEmpty() {
        return keys().isEmpty();
    }

    /** The present keys, freshly allocated each call. */
    public Set<StatKey> keys() {
        EnumSet<StatKey> keys = EnumSet.noneOf(StatKey.class);
        for (StatKey key : KEYS) {
            if (has(key)) keys.add(key);
        }
        return Collections.unmodifiableSet(keys);
    }

    /** A snapshot of the present stats as a map. Allocates per call. */
    public Map<StatKey, Double> asMap() {
        EnumMap<StatKey, Double> map = new EnumMap<>(StatKey.class);
        for (StatKey key : KEYS) {
            if (has(key)) map.put(key, values[key.ordinal()]);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Takes a boxed Double so that a null map value is reported by stat name rather than failing
     * on unboxing.
     */
    private static double requireFinite(StatKey key, Double value) {
        if (value == null || !Double.isFinite(value)) {
            throw new IllegalArgumentException("Stat " + key.jsonName() + " must be finite but was " + value);
        }
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // Arrays.equals compares doubles like Double.equals. NaN slots match, so equal absence
        // compares equal, but 0.0 and -0.0 differ.
        return other instanceof RolledStats stats && Arrays.equals(values, stats.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("RolledStats{");
        boolean first = true;
        for (StatKey key : KEYS) {
            if (has(key)) {
                // Stats print in StatKey declaration order.
                out.append(first ? "" : ", ").append(key.jsonName()).append('=').append(values[key.ordinal()]);
                first = false;
            }
        }
        return out.append('}').toString();
    }
}

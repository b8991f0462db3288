package com.galvomex.fantasy.core.stats;

import com.galvomex.fantasy.core.math.Rng;

import java.util.Map;

/**
 * Rolls a {@link StatsSpec}'s ranges into a concrete {@link RolledStats} using the given
 * {@link Rng}.
 */
public final class StatRoller {

    private StatRoller() {}

    /** A set of independent samples, one per range-defined stat. */
    public static RolledStats roll(StatsSpec ranges, Rng rng) {
        double[] values = RolledStats.emptyValues();
        for (Map.Entry<StatKey, StatRange> entry : ranges.ranges().entrySet()) {
            // Stats are rolled in StatKey order, with one draw per non-fixed range.
            values[entry.getKey().ordinal()] = entry.getValue().roll(rng);
        }
        return RolledStats.wrap(values);
    }

    /**
     * Keeps every stat in {@code saved} and rolls only the spec's stats the save lacks.
     *
     * <p>A fixed range ({@link StatRange#isFixed}) is completed with its constant and draws
     * nothing from {@code rng}.
     */
    public static RolledStats complete(StatsSpec ranges, RolledStats saved, Rng rng) {
        // Starting from saved keeps every saved stat, even ones the spec no longer defines. fit is
        // what drops those.
        RolledStats completed = saved;
        for (StatKey key : StatKey.values()) {
            StatRange range = ranges.ranges().get(key);
            if (range != null && !saved.has(key)) {
                completed = completed.with(key, range.roll(rng));
            }
        }
        return completed;
    }

    /**
     * Fits a rolled set to the spec: stats the spec no longer carries are dropped, and values
     * outside their range by more than a small tolerance are clamped into it. Stats the set lacks
     * stay absent.
     *
     * <p>Returns the very instance it was given when nothing changes.
     */
    public static RolledStats fit(StatsSpec spec, RolledStats rolled) {
        double[] values = RolledStats.emptyValues();
        boolean changed = false;
        for (StatKey key : StatKey.values()) {
            StatRange range = spec.ranges().get(key);
            if (range == null) {
                // A stat the spec does not carry is dropped.
                changed |= rolled.has(key);
                continue;
            }
            if (!rolled.has(key)) continue;
            // The fallback is never used, because presence was checked just above.
            double value = rolled.get(key, range.min());
            // Tolerate a tiny relative drift past the bounds, so rounding alone does not count as a change.
            double slack = 1e-5 * Math.max(1.0, Math.max(Math.abs(range.min()), Math.abs(range.max())));
            if (value < range.min() - slack || value > range.max() + slack) {
                values[key.ordinal()] = range.clamp(value);
                changed = true;
            } else {
                values[key.ordinal()] = value;
            }
        }
        // An unchanged set keeps its identity, so "nothing changed" can be detected with ==.
        return changed ? RolledStats.wrap(values) : rolled;
    }
}

package com.galvomex.fantasy.core.progression;

import java.util.Objects;

/**
 * How much experience each level costs: a power law in the level,
 * {@code xp_to_next(L) = base + growth * L^exponent}.
 *
 * <p>Pure arithmetic: no Minecraft, no files.
 */
public final class LevelCurve {

    /** The highest level there is. */
    public static final int MAX_LEVEL = 100;

    /**
     * base 100, growth 40, exponent 1.4: a level costs 140 at level 1 and about
     * 9.7k at level 50.
     */
    public static final LevelCurve DEFAULT = new LevelCurve(100.0, 40.0, 1.4);

    /** The cap on one level's cost. */
    private static final int MAX_STEP = 10_000_000;

    private final double base;
    private final double growth;
    private final double exponent;
    /** {@code total[L]} = xp needed to hold level {@code L}; [1] is 0. */
    private final long[] total = new long[MAX_LEVEL + 1];

    /**
     * @param base     the flat cost of a level
     * @param growth   the cost's growth term's coefficient
     * @param exponent how fast it steepens: 1 is linear, 2 quadratic
     */
    public LevelCurve(double base, double growth, double exponent) {
        // The check is written negated, so NaN fails it: every comparison with NaN is false.
        if (!(base >= 0 && growth >= 0 && exponent >= 0) || base + growth <= 0
                || Double.isInfinite(base) || Double.isInfinite(growth) || Double.isInfinite(exponent)) {
            throw new IllegalArgumentException(
                    "a level curve needs base, growth and exponent >= 0 and base + growth > 0");
        }
        this.base = base;
        this.growth = growth;
        this.exponent = exponent;
        long run = 0;
        // This fills total[2] to total[MAX_LEVEL]; total[1] stays 0. With DEFAULT, total[2] = 140
        // and total[3] = 140 + 205 = 345.
        for (int level = 1; level < MAX_LEVEL; level++) {
            // Each step is at most MAX_STEP, so 99 steps stay under a billion and fit a long
            // easily.
            run += xpToNext(level);
            total[level + 1] = run;
        }
    }

    /**
     * @return the flat cost of a level
     */
    public double base() {
        return base;
    }

    /**
     * @return the growth term's coefficient
     */
    public double growth() {
        return growth;
    }

    /**
     * @return how fast the cost steepens: 1 is linear, 2 quadratic
     */
    public double exponent() {
        return exponent;
    }

    /**
     * Experience for one level, capped at {@link #MAX_STEP}, rounded to the
     * nearest five and at least five.
     *
     * @param level the level being climbed, 1+
     * @return xp to next level
     */
    public int xpToNext(int level) {
        if (level < 1) {
            throw new IllegalArgumentException("level must be >= 1");
        }
        double raw = base + growth * Math.pow(level, exponent);
        // Capping before rounding keeps raw in range. For example, level 2 on DEFAULT gives 100 +
        // 40 * 2^1.4 ≈ 205.6, which rounds to 205.
        long rounded = Math.round(Math.min(raw, MAX_STEP) / 5.0) * 5;
        // The floor of 5 makes total strictly rise, so every level has its own threshold.
        return (int) Math.max(5L, rounded);
    }

    /**
     * Total experience needed to hold {@code level}.
     *
     * @param level 1 to {@value #MAX_LEVEL}, clamped
     * @return total xp, exact
     */
    public long totalFor(int level) {
        // Levels of 0 or below read total[1], which is 0.
        return total[Math.max(1, Math.min(MAX_LEVEL, level))];
    }

    /**
     * The level a total-xp pool is holding, capped.
     *
     * @param totalXp the pool
     * @param maxLevel the species' cap, 1+
     * @return the highest level <= maxLevel the pool reaches
     */
    public int levelFor(long totalXp, int maxLevel) {
        int cap = Math.max(1, Math.min(MAX_LEVEL, maxLevel));
        int level = 1;
        // A linear scan over at most 99 thresholds. A negative pool stays at level 1.
        while (level < cap && totalXp >= total[level + 1]) {
            level++;
        }
        return level;
    }

    /**
     * Experience earned past the start of the level a pool is holding; 0 at
     * the cap.
     *
     * @param totalXp the pool
     * @param maxLevel the species' cap
     * @return xp into the current level
     */
    public long xpIntoLevel(long totalXp, int maxLevel) {
        int level = levelFor(totalXp, maxLevel);
        // For example, on DEFAULT with a cap of 30, a pool of 200 is level 2, and 60 into it.
        return level >= Math.min(MAX_LEVEL, maxLevel) ? 0 : totalXp - total[level];
    }

    @Override
    public boolean equals(Object other) {
        // total is left out because it follows from these three. Double.compare tells 0.0 from
        // -0.0.
        return other instanceof LevelCurve that
                && Double.compare(base, that.base) == 0
                && Double.compare(growth, that.growth) == 0
                && Double.compare(exponent, that.exponent) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, growth, exponent);
    }

    @Override
    public String toString() {
        return "LevelCurve[" + base + " + " + growth + " * level^" + exponent + "]";
    }
}

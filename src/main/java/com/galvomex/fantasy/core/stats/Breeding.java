package com.galvomex.fantasy.core.stats;

import com.galvomex.fantasy.core.math.Rng;

import java.util.Map;

/**
 * Child-stat inheritance from two parents.
 *
 * <p>The default rule is {@link BreedingSpec.Rule#AVERAGE_WITH_RANDOM}: the parents' values are
 * averaged and blended with a fresh roll from the archetype's range, weighted by
 * {@code random_weight}. {@code random_weight=0} degenerates to a pure average of the parents.
 *
 * <p>Only stats the archetype defines are produced. A parent lacking one of them contributes a fresh
 * roll from the archetype's range in its place; stats the archetype does not define stay absent in
 * the child.
 *
 * <p>{@link BreedingSpec.Rule#VANILLA_SPREAD} spreads the child around the parents' mean instead.
 */
public final class Breeding {

    private Breeding() {}

    /**
     * Rolls a child's stats. For every stat of the archetype, each parent's value is clamped into
     * the archetype's range, or replaced by a fresh roll if that parent lacks it; the two are then
     * combined by the archetype's {@link BreedingSpec.Rule} and clamped into the range.
     */
    public static RolledStats inherit(StatsSpec archetype, RolledStats a, RolledStats b, Rng rng) {
        BreedingSpec breeding = archetype.breeding();
        double[] values = RolledStats.emptyValues();
        for (Map.Entry<StatKey, StatRange> entry : archetype.ranges().entrySet()) {
            StatKey key = entry.getKey();
            StatRange range = entry.getValue();
            // A present parent value is clamped, so one saved under a wider range cannot pull the
            // child outside this one. A missing one is rolled fresh.
            double av = a.has(key) ? range.clamp(a.get(key, 0)) : range.roll(rng);
            // For each stat the draws come in this order: a's roll, b's roll, then the rule's own.
            // Reordering them changes every child from a seeded rng.
            double bv = b.has(key) ? range.clamp(b.get(key, 0)) : range.roll(rng);
            values[key.ordinal()] = range
                    .clamp(switch (breeding.rule()) {
                        case AVERAGE_WITH_RANDOM -> averageWithRandom(av, bv, range, breeding.randomWeight(), rng);
                        case VANILLA_SPREAD -> vanillaSpread(av, bv, range, rng);
                    });
        }
        return RolledStats.wrap(values);
    }

    /** {@code (av + bv + weight·roll) / (2 + weight)}; {@code weight=0} is the plain average and
     *  draws nothing. */
    private static double averageWithRandom(double av, double bv, StatRange range, double weight, Rng rng) {
        // With weight 1, parents 4 and 6 and a roll of 8 give (4 + 6 + 8) / 3 = 6.
        return weight == 0 ? (av + bv) / 2 : (av + bv + weight * range.roll(rng)) / (2 + weight);
    }

    /** Spread around the parents' mean: the parents' gap plus 15% of the range width on each side,
     *  scaled by the mean of three uniform rolls shifted to be centred on zero. A fixed range
     *  returns its value without drawing.
     *
     *  <p>A result past either bound is reflected back inside by the amount it overshot. */
    private static double vanillaSpread(double av, double bv, StatRange range, Rng rng) {
        if (range.isFixed()) return range.min();

        double midpoint = (av + bv) / 2;
        // For range [0, 10] and parents 4 and 6, spread = 2 + 3 = 5 and t lies in [-0.5, 0.5].
        // Results fall in [2.5, 7.5], clustered near 5.
        double spread = Math.abs(av - bv) + 2 * (0.15 * (range.max() - range.min()));
        double t = (rng.nextDouble() + rng.nextDouble() + rng.nextDouble()) / 3 - 0.5;
        double rolled = midpoint + spread * t;

        // With max 10, a roll of 11.5 is reflected to 8.5.
        if (rolled > range.max()) return range.max() - (rolled - range.max()); // reflect
        if (rolled < range.min()) return range.min() + (range.min() - rolled);
        return rolled;
    }
}

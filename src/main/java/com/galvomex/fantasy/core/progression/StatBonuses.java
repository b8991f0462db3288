package com.galvomex.fantasy.core.progression;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The merged result of every contribution: a single {@link StatBonus} per
 * {@link MountStat}.
 *
 * <p>Immutable and order-independent by construction: the same multiset of
 * contributions folds to the same total whatever order they arrive in.
 */
public final class StatBonuses {
    /**
     * Has an empty map, so every stat reads as StatBonus.NONE.
     */
    public static final StatBonuses NONE = new StatBonuses(new EnumMap<>(MountStat.class));

    private final Map<MountStat, StatBonus> bonuses;

    private StatBonuses(EnumMap<MountStat, StatBonus> bonuses) {
        this.bonuses = Collections.unmodifiableMap(bonuses);
    }

    public StatBonus get(MountStat stat) {
        return bonuses.getOrDefault(stat, StatBonus.NONE);
    }

    /** Applies this mount's bonuses for {@code stat} to a base value. */
    public double apply(MountStat stat, double base) {
        return get(stat).apply(base);
    }

    /** The multiplier form ({@code 1 + percent/100}, never below 0.05), for places
     * that carry no numeric base value. Flat offsets are ignored here because
     * there is no base to add them to. */
    public double factor(MountStat stat) {
        // Example: percent 50 gives 1.5, and percent -120 would give -0.2, clamped to 0.05.
        return Math.max(0.05, 1.0 + get(stat).percent() / 100.0);
    }

    public Map<MountStat, StatBonus> asMap() {
        return bonuses;
    }

    public static final class Builder {
        private final EnumMap<MountStat, StatBonus> bonuses = new EnumMap<>(MountStat.class);

        public Builder add(MountStat stat, StatBonus bonus) {
            // Zero contributions add no map entry. Equal nonzero totals for one stat merge by
            // summing.
            if (!bonus.isNone()) bonuses.merge(stat, bonus, StatBonus::plus);
            return this;
        }

        public StatBonuses build() {
            // The builder's map is copied, so later add() calls can't change a built instance. An
            // empty result is the shared NONE.
            return bonuses.isEmpty() ? NONE : new StatBonuses(new EnumMap<>(bonuses));
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality follows map contents, so a stat mapped to NONE differs from an absent stat.
        return other instanceof StatBonuses s && bonuses.equals(s.bonuses);
    }

    @Override
    public int hashCode() {
        return bonuses.hashCode();
    }

    @Override
    public String toString() {
        return "StatBonuses" + bonuses;
    }
}

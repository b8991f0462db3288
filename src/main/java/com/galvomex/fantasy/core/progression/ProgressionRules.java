package com.galvomex.fantasy.core.progression;

import com.galvomex.fantasy.core.Id;

import java.util.Objects;
import java.util.Set;

/**
 * Switches over the progression system: whether it's on at all, and how much
 * of it.
 *
 * <p>While {@link #enabled} is false, {@link #locksByLevel()},
 * {@link #growsStats()} and {@link #usesSkills()} are all false.
 *
 * @param enabled whether the system is on at all
 * @param lockAbilitiesByLevel whether ability slots lock and open by level
 * @param statGrowth whether levels grow stats
 * @param skillTrees whether skill trees are used
 * @param disabledAbilities ability ids that are switched off
 * @param lookTwists whether a look's {@link LookAbilities twists} apply
 */
public record ProgressionRules(boolean enabled, boolean lockAbilitiesByLevel, boolean statGrowth, boolean skillTrees,
                               Set<Id> disabledAbilities, boolean lookTwists) {

    /** Everything on, nothing disabled. */
    public static final ProgressionRules DEFAULT = new ProgressionRules(true, true, true, true, Set.of());

    public ProgressionRules {
        // A null set throws. Set.copyOf also refuses null ids and drops duplicates.
        disabledAbilities = Set.copyOf(Objects.requireNonNull(disabledAbilities, "disabledAbilities"));
    }

    /**
     * A ruleset with look twists on.
     */
    public ProgressionRules(boolean enabled, boolean lockAbilitiesByLevel,
                            boolean statGrowth, boolean skillTrees,
                            Set<Id> disabledAbilities) {
        // DEFAULT is built through this constructor, so its twists are on.
        this(enabled, lockAbilitiesByLevel, statGrowth, skillTrees, disabledAbilities, true);
    }

    /**
     * @return whether abilities lock and open by level
     */
    public boolean locksByLevel() {
        // enabled gates each of these three accessors. lookTwists has no gated accessor and is
        // read as given.
        return enabled && lockAbilitiesByLevel;
    }

    /**
     * @return whether stats grow
     */
    public boolean growsStats() {
        return enabled && statGrowth;
    }

    /**
     * @return whether skill trees take effect
     */
    public boolean usesSkills() {
        return enabled && skillTrees;
    }
}

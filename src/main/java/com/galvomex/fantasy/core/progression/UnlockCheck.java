package com.galvomex.fantasy.core.progression;

import java.util.Locale;

/**
 * Why a node can or can't be taken right now. Every refusal corresponds to a
 * translation key.
 */
public enum UnlockCheck {
    OK,
    NO_TREE,
    UNKNOWN_NODE,
    MAX_RANK,
    LEVEL_TOO_LOW,
    REQUIRES,
    EXCLUDED,
    NOT_ENOUGH_POINTS;

    /** Translation key the screen shows for this refusal. */
    public String translationKey() {
        // Example: NOT_ENOUGH_POINTS gives "fantasy.skill.check.not_enough_points". OK gets a key
        // the same way.
        return "fantasy.skill.check." + name().toLowerCase(Locale.ROOT);
    }
}

package com.galvomex.fantasy.core.ability;

/** Whether abilities may place temporary blocks, given the world's
 *  {@code mobGriefing} rule.
 *  @see com.galvomex.fantasy.core.port.EffectSink#placeTemporaryBlock */
public enum TemporaryBlockRule {
    /** Place regardless. */
    ALWAYS,
    /** Place only when {@code mobGriefing} is on. */
    WITH_MOB_GRIEFING,
    /** Never place. */
    NEVER;

    /**
     * The switch covers every constant, so a new constant will not compile until it is handled
     * here.
     */
    public boolean allows(boolean mobGriefing) {
        return switch (this) {
            case ALWAYS -> true;
            case WITH_MOB_GRIEFING -> mobGriefing;
            case NEVER -> false;
        };
    }
}

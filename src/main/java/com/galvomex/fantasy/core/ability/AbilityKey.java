package com.galvomex.fantasy.core.ability;

/**
 * The keys a move can be bound to.
 */
public enum AbilityKey {
    /**
     * Several slots may share a key; the first unlocked slot answers a press.
     */
    ABILITY_1,
    ABILITY_2,
    ABILITY_3,
    JUMP
}

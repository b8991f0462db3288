package com.galvomex.fantasy.core.port;

/** The cause of a wound. */
public enum DamageKind {
    /**
     * Passed to EffectSink.damage along with the amount and an optional source.
     */
    GENERIC,
    FALL,
    FIRE,
    LAVA,
    DROWNING,
    CACTUS,
    IN_WALL,
    MOB_ATTACK,
    PLAYER_ATTACK,
    PROJECTILE,
    EXPLOSION,
    MAGIC
}

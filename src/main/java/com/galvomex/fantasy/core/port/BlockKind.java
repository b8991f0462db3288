package com.galvomex.fantasy.core.port;

/**
 * What a block is, in the terms the mechanics reason about: the small set of classes an ability
 * behaves differently on.
 */
public enum BlockKind {

    /**
     * Water and lava each come as source and flowing, so an ability can treat the two differently.
     */
    AIR,
    WATER_SOURCE,
    WATER_FLOWING,
    LAVA_SOURCE,
    LAVA_FLOWING,

    /** Loose granular material. */
    SAND,

    SNOW,
    CACTUS,

    /** Any solid block not covered by a more specific kind. */
    SOLID,

    /** A block that can be walked through. */
    PASSABLE
}

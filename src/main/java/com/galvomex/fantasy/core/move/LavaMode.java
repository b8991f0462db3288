package com.galvomex.fantasy.core.move;

/**
 * How a ground mount behaves in lava.
 */
public enum LavaMode {
    /**
     * NONE means the mount neither walks nor swims in lava.
     */
    NONE,
    WALK,
    SWIM
}

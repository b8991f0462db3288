package com.galvomex.fantasy.core.move;

/**
 * How a rider steers.
 */
public enum ControlStyle {

    /** Steering follows where the rider looks. */
    LOOK,

    /** Steering follows the movement keys. */
    KEYS
}

package com.galvomex.fantasy.core.move;

/**
 * How a mount is posed while climbing.
 **/
public enum ClimbStyle {

    /** Stays upright. */
    UPRIGHT,

    /** Turns to lie along the surface. */
    SURFACE
}

package com.galvomex.fantasy.core.move;

/**
 * How a mount flies.
 */
public enum FlightMode {
    /**
     * NONE means the mount does not fly.
     */
    NONE,
    GLIDE,
    POWERED,
    HOVER
}

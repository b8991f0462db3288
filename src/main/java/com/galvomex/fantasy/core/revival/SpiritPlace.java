package com.galvomex.fantasy.core.revival;

/**
 * Where a beaten life's spirit stands. Which behaviour a place implies is up to the code that uses
 * it; the enum only names the place.
 */
public enum SpiritPlace {
    /**
     * A new place here has no behaviour until its callers handle it.
     */
    SPAWN,
    FALLEN,
    OWNER
}

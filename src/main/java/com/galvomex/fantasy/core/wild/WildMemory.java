package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.port.MountHost;

/**
 * Per-mount record of the environment a wild mount has sensed: water and lava contact.
 */
public final class WildMemory {

    /**
     * Sentinel meaning "not seen for a long time". It is also the start value, so a new mount
     * reads as never having touched water or lava.
     */
    static final int LONG_AGO = 1_000_000;

    private int sinceWater = LONG_AGO;
    private int sinceLava = LONG_AGO;

    private boolean wet;
    private boolean scorched;

    /** Age one tick and note whether the mount is currently in water or lava. */
    void observe(MountHost mount) {
        if (mount.inWater()) {
            sinceWater = 0;
            wet = true;
        } else if (sinceWater < LONG_AGO) {
            sinceWater++;
        }
        if (mount.inLava()) {
            sinceLava = 0;
            scorched = true;
        } else if (sinceLava < LONG_AGO) {
            sinceLava++;
        }
    }

    /** Ticks since the mount last touched water (capped at a large value once long dry). */
    public int sinceWater() {
        return sinceWater;
    }

    /** Ticks since the mount last touched lava (capped at a large value). */
    public int sinceLava() {
        return sinceLava;
    }

    /** Still wet? It stays wet until {@link #dried()} is called. */
    public boolean wet() {
        return wet;
    }

    /** Still scorched? It stays so until {@link #cooled()} is called. */
    public boolean scorched() {
        return scorched;
    }

    /** Dry now. */
    public void dried() {
        wet = false;
    }

    /**
     * Clears the scorched flag only. sinceLava keeps counting from where it is.
     */
    public void cooled() {
        scorched = false;
    }

    /** Set the ticks since water and mark the mount wet. */
    public void leftWater(int ticks) {
        // Stored as given. A value at or above LONG_AGO stays fixed, because observe only counts
        // up below it.
        sinceWater = ticks;
        wet = true;
    }

    /** Set the ticks since lava and mark the mount scorched. */
    public void leftLava(int ticks) {
        sinceLava = ticks;
        scorched = true;
    }
}

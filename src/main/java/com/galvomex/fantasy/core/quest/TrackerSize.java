package com.galvomex.fantasy.core.quest;

import com.galvomex.fantasy.core.ui.PixelScale;

/**
 * How large the objective tracker draws, as a share of the full size.
 */
public enum TrackerSize {

    /**
     * Shares of the full size: LARGE is full, MEDIUM two thirds, SMALL a little under half.
     */
    SMALL(0.45),
    MEDIUM(2.0 / 3.0),
    LARGE(1.0);

    private final double share;

    TrackerSize(double share) {
        this.share = share;
    }

    /**
     * The scale to draw at for the given GUI scale, snapped by {@link PixelScale#nearest}.
     *
     * @param guiScale the GUI scale
     * @return the scale to draw the tracker at
     */
    public float scale(double guiScale) {
        return PixelScale.nearest(share, guiScale);
    }

    /** The next size, wrapping from the largest back to the smallest. */
    public TrackerSize next() {
        TrackerSize[] all = values();
        // next() follows declaration order, and the modulo wraps LARGE back to SMALL.
        return all[(ordinal() + 1) % all.length];
    }
}

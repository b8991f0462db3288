package com.galvomex.fantasy.core.ui;

/**
 * Where one piece of the display goes: either its usual place, or, when {@code moved},
 * an offset from an anchor.
 */
public record PiecePlace(boolean moved, HudAnchor anchor, int x, int y) {

    /** Offsets are clamped to this in either direction. */
    public static final int MAX_OFFSET = 4000;

    public PiecePlace {
        // Clamped here so every instance, however it was made, stays within ±MAX_OFFSET.
        x = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, x));
        y = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, y));
    }

    /** A piece on its usual place. */
    public static final PiecePlace USUAL = new PiecePlace(false, HudAnchor.BOTTOM_CENTER, 0, 0);

    /** A piece moved to {@code x, y} on a screen {@code room x height}, against the nearest anchor. */
    public static PiecePlace at(int x, int y, int w, int h, int room, int height) {
        // The anchor is chosen first, then the offsets are measured from it.
        return at(HudAnchor.nearest(x, y, w, h, room, height), x, y, w, h, room, height);
    }

    /** The same position read against {@code anchor}. */
    public static PiecePlace at(HudAnchor anchor, int x, int y, int w, int h, int room, int height) {
        // Edge offsets from offsetX and offsetY are never negative; the constructor then applies
        // MAX_OFFSET.
        return new PiecePlace(true, anchor, anchor.offsetX(x, w, room), anchor.offsetY(y, h, height));
    }

    /**
     * Reads anchor and offsets whatever moved is.
     */
    public int left(int w, int room) {
        return anchor.x(x, w, room);
    }

    public int top(int h, int height) {
        return anchor.y(y, h, height);
    }
}

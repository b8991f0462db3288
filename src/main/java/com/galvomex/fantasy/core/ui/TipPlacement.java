package com.galvomex.fantasy.core.ui;

/**
 * Where and how large a tooltip draws, as pure functions of the positions and sizes given.
 */
public final class TipPlacement {

    /** The text measure the compact tooltip fits against, as a share of the screen. */
    public static final double COMPACT_SHARE = 0.75;

    /** Clear space kept between a tip and the screen edge. */
    public static final int MARGIN = 2;

    /** Clear space between a widget and the tip we hang off it. */
    public static final int GAP = 3;

    /** How far a mouse-anchored tip sits from the cursor. */
    private static final int MOUSE_OFFSET = 12;

    private TipPlacement() {}

    public record Point(int x, int y) {}

    /** The draw scale for a tooltip compacted against {@link #COMPACT_SHARE} at the given GUI scale. */
    public static float compactScale(double guiScale) {
        return PixelScale.nearest(COMPACT_SHARE, guiScale);
    }

    /**
     * Anchors to the right of the cursor, flipping to its left when that runs off the screen, and
     * clamps vertically to stay on screen.
     */
    public static Point byMouse(int mouseX, int mouseY, int boxW, int boxH, int screenW, int screenH) {
        int x = mouseX + MOUSE_OFFSET;
        // If the flipped position is also off the left edge, it pins to MARGIN and may overlap the
        // cursor.
        if (x + boxW > screenW - MARGIN) {
            x = Math.max(MARGIN, mouseX - MOUSE_OFFSET - boxW);
        }
        return new Point(x, clampY(mouseY - MOUSE_OFFSET, boxH, screenH));
    }

    /**
     * Anchors to a widget: left-aligned with it (right-aligned when that runs off the screen),
     * below it when there is room, else above it, else on the roomier side.
     */
    public static Point byControl(int x, int y, int w, int h, int boxW, int boxH, int screenW, int screenH) {
        int tipX = x;
        if (tipX + boxW > screenW - MARGIN) {
            tipX = x + w - boxW;
        }
        // Right-aligning can push a wide tip past the left edge. When boxW exceeds screenW -
        // 2*MARGIN, the left margin wins.
        tipX = Math.max(MARGIN, Math.min(tipX, screenW - boxW - MARGIN));

        int below = y + h + GAP;
        int above = y - GAP - boxH;
        int roomBelow = screenH - MARGIN - below;
        int roomAbove = y - GAP - MARGIN;

        int tipY;
        // For example, y=50, h=20, boxH=30, screenH=100: below=73 and roomBelow=25 is too small,
        // while roomAbove=45 fits, so the tip sits above at y=17.
        if (boxH <= roomBelow) {
            tipY = below;
        } else if (boxH <= roomAbove) {
            tipY = above;
        } else {
            // Neither side fits clear of the widget: use the larger side, clamped below.
            tipY = roomBelow >= roomAbove ? below : above;
        }
        return new Point(tipX, clampY(tipY, boxH, screenH));
    }

    private static int clampY(int y, int boxH, int screenH) {
        // When boxH exceeds screenH - 2*MARGIN, the top wins: the tip sits at MARGIN and runs off
        // the bottom. For example, screenH 100 and boxH 120 give y=2.
        return Math.max(MARGIN, Math.min(y, screenH - boxH - MARGIN));
    }
}

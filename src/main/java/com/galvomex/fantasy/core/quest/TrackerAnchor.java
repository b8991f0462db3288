/*
 * Ties a HUD panel to one of four screen corners: nearest picks the corner by which side of the
 * screen center the panel's middle lies on, x and y turn a corner offset into an on-screen
 * coordinate, and offsetX and offsetY turn a coordinate back into that offset.
 */
package com.galvomex.fantasy.core.quest;

public enum TrackerAnchor {
    TOP_LEFT(false, false), TOP_RIGHT(true, false),
    BOTTOM_LEFT(false, true), BOTTOM_RIGHT(true, true);

    private final boolean right;
    private final boolean bottom;

    TrackerAnchor(boolean right, boolean bottom) {
        this.right = right;
        this.bottom = bottom;
    }

    public boolean right() { return right; }
    public boolean bottom() { return bottom; }

    public static TrackerAnchor nearest(int x, int y, int w, int h, int screenWidth, int screenHeight) {
        // Strict comparison sends an exactly centered panel left or top; e.g. x=700, w=200 on a
        // 1280-wide screen gives 800 > 640, so right.
        boolean right = x + w / 2 > screenWidth / 2;
        boolean bottom = y + h / 2 > screenHeight / 2;
        for (TrackerAnchor anchor : values()) {
            if (anchor.right == right && anchor.bottom == bottom) return anchor;
        }
        // All four flag pairs are declared, so this is never reached.
        return TOP_LEFT;
    }

    public int x(int offset, int w, int screenWidth) {
        int x = right ? screenWidth - offset - w : offset;
        // Keeps the panel fully on screen; a panel wider than the screen lands at 0.
        return Math.max(0, Math.min(screenWidth - w, x));
    }

    public int y(int offset, int h, int screenHeight) {
        int y = bottom ? screenHeight - offset - h : offset;
        return Math.max(0, Math.min(screenHeight - h, y));
    }

    // Positions a square of the given size next to the tracker bounds {x, y, w, h}:
    // above or below it first, and beside it when that would leave the screen.
    public int[] beside(int[] tracker, int offsetX, int offsetY, int size, int gap, int margin, int screenWidth, int screenHeight) {
        int x;
        int y;
        if (tracker == null) {
            x = x(offsetX, size, screenWidth);
            y = y(offsetY, size, screenHeight);
        } else {
            x = right ? tracker[0] + tracker[2] - size : tracker[0];
            y = bottom ? tracker[1] - gap - size : tracker[1] + tracker[3] + gap;
            // The above/below spot would come within gap of the screen edge, so the square moves
            // to the tracker's side instead.
            if (y < gap || y + size > screenHeight - gap) {
                x = right ? tracker[0] - gap - size : tracker[0] + tracker[2] + gap;
                y = bottom ? tracker[1] + tracker[3] - size : tracker[1];
            }
        }
        x = Math.max(margin, Math.min(screenWidth - size - margin, x));
        y = Math.max(margin, Math.min(screenHeight - size - margin, y));
        return new int[]{x, y};
    }

    public int offsetX(int x, int w, int screenWidth) {
        // Measures from the right edge for right anchors; negative results become 0.
        return Math.max(0, right ? screenWidth - x - w : x);
    }

    public int offsetY(int y, int h, int screenHeight) {
        return Math.max(0, bottom ? screenHeight - y - h : y);
    }
}

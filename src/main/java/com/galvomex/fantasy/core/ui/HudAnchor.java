package com.galvomex.fantasy.core.ui;

/**
 * A rectangle pinned to one of nine places of the screen.
 *
 * <p>A position is stored as where the rectangle is <em>anchored</em> — an edge or the
 * centre line on each axis — and the distance inward from it, so it stays put relative to
 * that anchor when the screen size changes.
 */
public enum HudAnchor {

    TOP_LEFT(Side.START, Side.START),
    TOP_CENTER(Side.MIDDLE, Side.START),
    TOP_RIGHT(Side.END, Side.START),
    MIDDLE_LEFT(Side.START, Side.MIDDLE),
    CENTER(Side.MIDDLE, Side.MIDDLE),
    MIDDLE_RIGHT(Side.END, Side.MIDDLE),
    BOTTOM_LEFT(Side.START, Side.END),
    BOTTOM_CENTER(Side.MIDDLE, Side.END),
    BOTTOM_RIGHT(Side.END, Side.END);

    /** Added to the middle's distance, so an edge wins when it is about as near. */
    static final int MIDDLE_BIAS = 4 + 4;

    /** How far from the horizontal middle a rectangle still counts as centred. */
    static final int MIDDLE_BAND = 119;

    private final Side horizontal;
    private final Side vertical;

    HudAnchor(Side horizontal, Side vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    /** One axis' place: where a rectangle's distance {@code offset} is measured from. */
    public enum Side {
        START, MIDDLE, END;

        /**
         * The rectangle's leading edge at this offset.
         *
         * <p>Clamped, so a stored offset larger than the current room still leaves the
         * rectangle inside the screen instead of half-way off it.
         */
        public int place(int offset, int length, int room) {
            // min comes before max, so a rectangle longer than the room is pinned at 0: length 120
            // in room 100 gives 0.
            return Math.max(0, Math.min(room - length, start(offset, length, room)));
        }

        public int start(int offset, int length, int room) {
            return switch (this) {
                case START -> offset;
                // Uses the same integer halving as offset(), so start and offset convert back and
                // forth exactly.
                case MIDDLE -> (room - length) / 2 + offset;
                case END -> room - offset - length;
            };
        }

        public int offset(int start, int length, int room) {
            return switch (this) {
                // Edge offsets are never negative; a middle offset can have either sign.
                case START -> Math.max(0, start);
                case MIDDLE -> start - (room - length) / 2;
                case END -> Math.max(0, room - start - length);
            };
        }

        /** How far {@code start} lies from this place, so the nearest one is known. */
        double distance(int start, int length, int room, int middleBand) {
            return switch (this) {
                case START -> start;
                // Zero anywhere within the band around the middle, plus the bias.
                case MIDDLE -> Math.max(0.0, Math.abs(start + length / 2.0 - room / 2.0)
                        - length / 2.0 - middleBand) + MIDDLE_BIAS;
                case END -> room - start - length;
            };
        }

        static Side nearest(int start, int length, int room, int middleBand) {
            Side best = START;
            for (Side side : new Side[]{END, MIDDLE}) {
                if (side.distance(start, length, room, middleBand) < best.distance(start, length, room, middleBand)) {
                    best = side;
                }
            }
            return best;
        }
    }

    public Side horizontal() {
        return horizontal;
    }

    public Side vertical() {
        return vertical;
    }

    public static HudAnchor of(Side horizontal, Side vertical) {
        for (HudAnchor anchor : values()) {
            if (anchor.horizontal == horizontal && anchor.vertical == vertical) {
                return anchor;
            }
        }
        // Every pair of sides has a constant, so this is reached only with a null side.
        throw new IllegalStateException("no anchor for " + horizontal + ", " + vertical);
    }

    /**
     * The anchor a rectangle is closest to. Each axis decides on its own; only the
     * horizontal one has a band around the middle.
     */
    public static HudAnchor nearest(int x, int y, int w, int h, int room, int height) {
        return of(Side.nearest(x, w, room, MIDDLE_BAND), Side.nearest(y, h, height, 0));
    }

    public int x(int offset, int w, int room) {
        return horizontal.place(offset, w, room);
    }

    public int y(int offset, int h, int height) {
        return vertical.place(offset, h, height);
    }

    public int offsetX(int x, int w, int room) {
        return horizontal.offset(x, w, room);
    }

    public int offsetY(int y, int h, int height) {
        return vertical.offset(y, h, height);
    }

    /**
     * Where a square of {@code size} goes beside {@code tracker}, a {@code {x, y, width, height}}:
     * above or below it on this anchor's side, or next to it when there is no room
     * vertically, or at this anchor's offsets with no tracker at all. The result is always
     * kept {@code margin} inside the screen.
     */
    public int[] beside(int[] tracker, int offsetX, int offsetY, int size, int gap, int margin, int room,
                        int height) {
        boolean right = horizontal == Side.END;
        boolean bottom = vertical == Side.END;
        int x;
        int y;
        if (tracker == null) {
            x = x(offsetX, size, room);
            y = y(offsetY, size, height);
        } else {
            // The tracker is {x, y, width, height}. First try above it for bottom anchors and
            // below it otherwise, aligned to its right edge for right anchors and its left edge
            // otherwise.
            x = right ? tracker[0] + tracker[2] - size : tracker[0];
            y = bottom ? tracker[1] - gap - size : tracker[1] + tracker[3] + gap;
            // If that crosses the gap at the screen's top or bottom, go beside it instead: left of
            // it for right anchors, right otherwise, aligned to its bottom or top.
            if (y < gap || y + size > height - gap) {
                x = right ? tracker[0] - gap - size : tracker[0] + tracker[2] + gap;
                y = bottom ? tracker[1] + tracker[3] - size : tracker[1];
            }
        }
        // max comes after min, so with less than size + 2 * margin of room the square sits at
        // margin.
        x = Math.max(margin, Math.min(room - size - margin, x));
        y = Math.max(margin, Math.min(height - size - margin, y));
        return new int[]{x, y};
    }
}

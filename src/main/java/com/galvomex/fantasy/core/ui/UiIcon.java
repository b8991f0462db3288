package com.galvomex.fantasy.core.ui;

/**
 * A glyph on the shared GUI icon sheet ({@code fantasy:textures/gui/icons.png},
 * 128 by {@value #SHEET_HEIGHT} pixels): where it sits on the
 * sheet and how big it is, drawn unscaled.
 *
 * <p>The full icons are 16x16 and fill four rows of eight from the top. The small
 * marks drawn beside text or on a corner come after them, each in its own 10x10
 * cell of the row at {@value #SMALL_ROW}, at its top-left corner.
 */
public enum UiIcon {

    CHECK(0, 0),
    CROSS(1, 0),
    PLUS(2, 0),
    MINUS(3, 0),
    POINT(4, 0),
    QUESTION(5, 0),
    LOCK(6, 0),
    HOURGLASS(7, 0),
    PAINT(0, 1),
    HUD(1, 1),
    RIBBON(2, 1),
    HEART(3, 1),
    STAMINA(4, 1),
    THUNDER(5, 1),
    WATER(6, 1),
    LAVA(7, 1),
    SUN(0, 2),
    DAWN(1, 2),
    MOON(2, 2),
    FULL_MOON(3, 2),
    SKY(4, 2),
    FACE_PASSIVE(0, 3),
    FACE_NEUTRAL(1, 3),
    FACE_DEFENSIVE(2, 3),
    FACE_HOSTILE(3, 3),

    CHECK_SMALL(0, 5, 5),
    CROSS_SMALL(1, 5, 5),
    LOCK_SMALL(2, 7, 8),
    HOURGLASS_SMALL(3, 7, 6),
    GEM_SMALL(4, 9, 8),
    GEM_EMPTY_SMALL(5, 9, 8),
    RIBBON_SMALL(6, 7, 9),
    EYE_SMALL(7, 7, 5),
    EYE_CLOSED_SMALL(8, 7, 5);

    /** The sheet's height in pixels. */
    public static final int SHEET_HEIGHT = 80;

    /** A full icon's edge. */
    static final int FULL = 16;

    /** The top of the row of small marks. */
    static final int SMALL_ROW = 64;

    /** A small mark's cell edge. */
    static final int SMALL_CELL = 10;

    private final int u;
    private final int v;
    private final int width;
    private final int height;

    /** A full 16x16 icon at a column and row of the full-icon grid. */
    UiIcon(int column, int row) {
        this.u = column * FULL;
        this.v = row * FULL;
        this.width = FULL;
        this.height = FULL;
    }

    /** A small mark in a cell of the small row. */
    UiIcon(int cell, int width, int height) {
        this.u = cell * SMALL_CELL;
        this.v = SMALL_ROW;
        this.width = width;
        this.height = height;
    }

    /** The left edge on the sheet. */
    public int u() {
        return u;
    }

    /** The top edge on the sheet. */
    public int v() {
        return v;
    }

    /** The drawn width in pixels. */
    public int width() {
        return width;
    }

    /** The drawn height in pixels. */
    public int height() {
        return height;
    }
}

package com.galvomex.fantasy.core.ui;

/**
 * Sizes and distances of the riding display, in GUI pixels.
 */
public final class RidingHud {

    private RidingHud() {
    }

    /** A tile's size. */
    public static final int TILE = 20;

    /** From one tile to the next. */
    public static final int TILE_STEP = 22;

    /** Most tiles in the row. */
    public static final int MAX_TILES = 5;

    /** A full row of tiles, end to end. */
    public static final int ROW_LENGTH = 108;

    /** The bar's size. */
    public static final int BAR_WIDTH = 182;
    public static final int BAR_HEIGHT = 5;

    /** Half the hotbar's width. */
    public static final int HOTBAR_HALF = 91;

    /** The gap between the hotbar and the tiles. */
    public static final int BESIDE_HOTBAR = 6;

    /** Room kept for the offhand slot. */
    public static final int OFFHAND_ROOM = 30;

    /** How far the tiles are raised. */
    public static final int TILES_UP = 21;

    /** How far the stamina bar is raised. */
    public static final int STAMINA_UP = 29;

    /** Where the tiles start, right of the screen's centre: just past the hotbar. */
    public static int tilesRightOfCentre() {
        // 91 + 6 = 97.
        return HOTBAR_HALF + BESIDE_HOTBAR;
    }
}

package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.core.ui.TextStyle;

import java.util.OptionalInt;

/**
 * The glyphs the quest journal draws its navigation with: a bullet and a diamond.
 *
 * <p>Each is painted twice, a pixel down-right in the theme's shadow colour, then in the role's colour.
 */
final class QuestMarks {

    /** The size of the cell a mark is drawn in. */
    static final int CELL = 7;

    private QuestMarks() {
    }

    /** A bullet in the theme's colour for that role, with the theme's shadow beneath it. */
    static void bullet(ThemePainter p, String role, int x, int y) {
        var style = p.theme().text(role);
        int left = x + 2;
        int top = y + 2;
        // A 3x3 square inset 2 pixels in its cell, with a shadow of the same size 1 pixel down and
        // right.
        shadow(style).ifPresent(colour -> p.canvas().fill(left + 1, top + 1, left + 4, top + 4, colour));
        p.canvas().fill(left, top, left + 3, top + 3, style.color());
    }

    /** A diamond in the theme's colour for that role, with the theme's shadow beneath it. */
    static void diamond(ThemePainter p, String role, int x, int y) {
        var style = p.theme().text(role);
        int left = x + 1;
        int top = y + 1;
        shadow(style).ifPresent(colour -> diamondAt(p, left + 1, top + 1, colour));
        diamondAt(p, left, top, style.color());
    }

    private static void diamondAt(ThemePainter p, int x, int y, int colour) {
        p.canvas().pixels(x, y, DIAMOND, colour);
    }

    static final String[] DIAMOND = {
        "..#..",
        ".###.",
        "#####",
        ".###.",
        "..#..",
    };

    /** Any glyph at all, with a quarter-brightness shadow beneath it. */
    static void shape(ThemePainter p, String[] rows, int colour, int x, int y) {
        // Masking with 0xfcfcfc drops each channel's two low bits, so the shift cannot carry into
        // the channel below. Alpha is kept. For example, 0xFFFFFFFF becomes 0xFF3F3F3F.
        int shadow = (colour & 0xff000000) | ((colour & 0x00fcfcfc) >> 2);
        p.canvas().pixels(x + 2, y + 2, rows, shadow);
        p.canvas().pixels(x + 1, y + 1, rows, colour);
    }

    private static OptionalInt shadow(TextStyle style) {
        return switch (style.shadow()) {
            // With no shadow only the glyph itself is drawn.
            case NONE -> OptionalInt.empty();
            // Vanilla's own shadow: the colour at a quarter brightness.
            case VANILLA -> OptionalInt.of(
                    (style.color() & 0xff000000) | ((style.color() & 0x00fcfcfc) >> 2));
            case CUSTOM, OUTLINE -> OptionalInt.of(style.shadowColor());
        };
    }
}

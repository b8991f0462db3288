package com.galvomex.fantasy.core.ui;

/**
 * The built-in pixel font for small HUD labels such as the compass points on
 * the heading ribbon: the capital letters A to Z, five rows tall, drawn as
 * rows of {@code '#'} (on) and {@code '.'} (off). Glyphs are three pixels wide,
 * except the wide M, N and W; text lays them out one pixel apart.
 */
public final class PixelLetters {

    /** The pixel between two glyphs. */
    static final int SPACING = 1;

    /** A to Z, in order. */
    private static final String[][] GLYPHS = {
            {".#.", "#.#", "###", "#.#", "#.#"},
            {"##.", "#.#", "##.", "#.#", "##."},
            {".##", "#..", "#..", "#..", ".##"},
            {"##.", "#.#", "#.#", "#.#", "##."},
            {"###", "#..", "##.", "#..", "###"},
            {"###", "#..", "##.", "#..", "#.."},
            {".##", "#..", "#.#", "#.#", ".##"},
            {"#.#", "#.#", "###", "#.#", "#.#"},
            {"###", ".#.", ".#.", ".#.", "###"},
            {"..#", "..#", "..#", "#.#", ".#."},
            {"#.#", "#.#", "##.", "#.#", "#.#"},
            {"#..", "#..", "#..", "#..", "###"},
            {"#...#", "##.##", "#.#.#", "#...#", "#...#"},
            {"#..#", "##.#", "#.##", "#..#", "#..#"},
            {"###", "#.#", "#.#", "#.#", "###"},
            {"##.", "#.#", "##.", "#..", "#.."},
            {".#.", "#.#", "#.#", "##.", ".##"},
            {"##.", "#.#", "##.", "#.#", "#.#"},
            {".##", "#..", ".#.", "..#", "##."},
            {"###", ".#.", ".#.", ".#.", ".#."},
            {"#.#", "#.#", "#.#", "#.#", "###"},
            {"#.#", "#.#", "#.#", "#.#", ".#."},
            {"#...#", "#...#", "#.#.#", "##.##", "#...#"},
            {"#.#", "#.#", ".#.", "#.#", "#.#"},
            {"#.#", "#.#", ".#.", ".#.", ".#."},
            {"###", "..#", ".#.", "#..", "###"},
    };

    private PixelLetters() {
    }

    /** Whether every character of {@code text} has a glyph. */
    public static boolean covers(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!has(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The glyph's rows, all of one width, for a character {@link #covers} accepts.
     *
     * @throws IllegalArgumentException for a character without a glyph
     */
    public static String[] letter(char c) {
        if (!has(c)) {
            throw new IllegalArgumentException("no pixel glyph for '" + c + "'");
        }
        return GLYPHS[c - 'A'].clone();
    }

    /** The width in pixels of {@code text} as laid out: its glyphs with one pixel between each two. */
    public static int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // "NE" is 4 + 1 + 3 = 8 pixels; no spacing trails the last glyph.
            width += letter(text.charAt(i))[0].length() + (i > 0 ? SPACING : 0);
        }
        return width;
    }

    private static boolean has(char c) {
        return c >= 'A' && c <= 'Z';
    }
}

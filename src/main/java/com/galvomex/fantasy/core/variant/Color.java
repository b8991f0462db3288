/*
 * Holds a colour as a 24-bit RGB int, built from channels or parsed from "#RRGGBB" text. It hands
 * the colour back as 0..255 ints, 0..1 floats, an opaque ARGB int or hex text. The compact
 * constructor rejects any bit above the low 24, so every path into the record keeps that range.
 */
package com.galvomex.fantasy.core.variant;

import java.util.Locale;
import java.util.Objects;

/**
 * An RGB colour. The platforms turn it into their own colour types.
 */
public record Color(int rgb) {

    public static final Color WHITE = new Color(0xFFFFFF);

    public Color {
        // Any bit in the top byte fails, including the sign bit of a negative int; for example
        // 0x1000000 throws.
        if ((rgb & 0xFF000000) != 0) {
            throw new IllegalArgumentException(
                    "Colour must fit in 0xRRGGBB but was 0x" + Integer.toHexString(rgb));
        }
    }

    public static Color of(int r, int g, int b) {
        // Each channel is range-checked before shifting, so it cannot spill into its neighbour:
        // of(255, 128, 0) packs to 0xFF8000.
        return new Color((channel(r) << 16) | (channel(g) << 8) | channel(b));
    }

    /** Parse {@code "#RRGGBB"}. */
    public static Color parse(String text) {
        Objects.requireNonNull(text, "text");
        if (text.length() != 7 || text.charAt(0) != '#') {
            throw new IllegalArgumentException("Invalid colour '" + text + "' (expected #RRGGBB)");
        }
        int rgb = 0;
        // Each of the six digits shifts four bits in, and upper or lower case reads the same:
        // "#1a2B3c" gives 0x1A2B3C.
        for (int i = 1; i < 7; i++) {
            int digit = Character.digit(text.charAt(i), 16);
            if (digit < 0) {
                throw new IllegalArgumentException("Invalid colour '" + text + "' (expected #RRGGBB)");
            }
            rgb = (rgb << 4) | digit;
        }
        return new Color(rgb);
    }

    public int redInt() { return (rgb >> 16) & 0xFF; }

    public int greenInt() { return (rgb >> 8) & 0xFF; }

    public int blueInt() { return rgb & 0xFF; }

    /** The channels as 0..1 floats. */
    public float red() { return redInt() / 255f; }

    public float green() { return greenInt() / 255f; }

    public float blue() { return blueInt() / 255f; }

    /** The opaque {@code 0xAARRGGBB} packing. */
    public int argb() { return 0xFF000000 | rgb; }

    private static int channel(int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("Colour channel must be 0-255 but was " + value);
        }
        return value;
    }

    @Override
    public String toString() {
        // Upper-case hex padded to six digits, so 0x00FF00 prints as "#00FF00", which parse reads
        // back to the same value.
        return String.format(Locale.ROOT, "#%06X", rgb);
    }
}

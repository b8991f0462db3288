package com.galvomex.fantasy.core.ui;

import java.util.Locale;

/**
 * A colour in one integer, {@code 0xAARRGGBB}.
 *
 * <p>Themes name colours as {@code #RRGGBB}, which is read as opaque, or {@code #AARRGGBB}.
 */
public final class Argb {

    private Argb() {
    }

    /** Reads {@code #RRGGBB} or {@code #AARRGGBB}. Anything else is an authoring error. */
    public static int parse(String text) {
        // The length counts the '#'. A '+' or '-' fails Character.digit below, so no sign slips
        // through.
        if (text == null || !text.startsWith("#") || (text.length() != 7 && text.length() != 9)) {
            throw new IllegalArgumentException(
                    "expected a colour as \"#RRGGBB\" or \"#AARRGGBB\" but got \"" + text + "\"");
        }
        // A long, so eight digits shift in without overflow. The int cast keeps the low 32 bits,
        // so opaque colours come out negative.
        long value = 0;
        for (int i = 1; i < text.length(); i++) {
            int digit = Character.digit(text.charAt(i), 16);
            if (digit < 0) {
                throw new IllegalArgumentException(
                        "expected hexadecimal digits in colour \"" + text + "\"");
            }
            value = (value << 4) | digit;
        }
        // Six digits are made opaque: "#112233" gives 0xFF112233.
        return text.length() == 7 ? (int) (0xFF000000L | value) : (int) value;
    }

    /** Writes {@code #RRGGBB} when the colour is opaque, {@code #AARRGGBB} otherwise. */
    public static String format(int argb) {
        // >>> keeps alpha in 0..255 despite the sign bit: 0xFF112233 writes "#112233", and
        // 0x80112233 writes "#80112233".
        return (argb >>> 24) == 0xFF
                ? String.format(Locale.ROOT, "#%06X", argb & 0xFFFFFF)
                : String.format(Locale.ROOT, "#%08X", argb);
    }

    public static int alpha(int argb) {
        return argb >>> 24;
    }

    /** The colour with its alpha scaled by a factor clamped to 0..1. */
    public static int fade(int argb, double factor) {
        // Alpha 255 at factor 0.5 rounds 127.5 up to 128.
        int alpha = (int) Math.round(alpha(argb) * Math.max(0, Math.min(1, factor)));
        return (alpha << 24) | (argb & 0xFFFFFF);
    }

    /** The colour with every colour channel scaled, alpha kept. */
    public static int shade(int argb, double factor) {
        // >> binds tighter than &, so each channel is shifted and then masked.
        int r = channel(argb >> 16 & 0xFF, factor);
        int g = channel(argb >> 8 & 0xFF, factor);
        int b = channel(argb & 0xFF, factor);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Blends channel by channel, alpha included. */
    public static int mix(int from, int to, double amount) {
        double t = Math.max(0, Math.min(1, amount));
        // Alpha uses >>> so a set top bit reads as 128..255 rather than negative.
        int a = (int) Math.round((from >>> 24) + ((to >>> 24) - (from >>> 24)) * t);
        int r = (int) Math.round((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * t);
        int g = (int) Math.round((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * t);
        int b = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int channel(int value, double factor) {
        // Clamped because a factor above 1 brightens: 200 at 1.5 gives 255, not 300.
        return (int) Math.max(0, Math.min(0xFF, Math.round(value * factor)));
    }
}

package com.galvomex.fantasy.client.gui;

import com.galvomex.fantasy.client.gui.theme.ThemePainter;
import com.galvomex.fantasy.core.math.Bearing;
import com.galvomex.fantasy.core.ui.Argb;
import com.galvomex.fantasy.core.ui.HeadingRibbon;
import com.galvomex.fantasy.core.ui.PixelLetters;

import java.util.OptionalDouble;

import net.minecraft.class_2477;
import net.minecraft.class_2561;

/**
 * The HUD heading ribbon: a strip of compass points sliding under a fixed centre notch as the player
 * turns, ticks every 15 degrees. When the tracked quest's site is in view a marker slides along the
 * strip; when it is off the strip an arrow at the matching edge points towards it. The heading
 * arithmetic is {@link HeadingRibbon}'s; this class paints it.
 */
final class QuestRibbon {

    /** Full strip height, so a host can line a panel up under it. */
    static final int HEIGHT = 9;

    /** Degrees of bearing spread across the strip. */
    private static final double SPAN = 80.0;

    /** Degrees between ticks and labels. */
    private static final int TICK = 15;

    /** Marker edge. */
    private static final int MARKER = 5;

    private static final String[] NOTCH = {
            "###",
            ".#."
    };

    private static final String[] LEFT = {
            "..#",
            ".##",
            "###",
            ".##",
            "..#"
    };

    private static final String[] RIGHT = {
            "#..",
            "##.",
            "###",
            "##.",
            "#.."
    };

    /** Compass points, clockwise from north. */
    private static final Bearing.Compass[] POINTS = {
            Bearing.Compass.NORTH, Bearing.Compass.NORTH_EAST, Bearing.Compass.EAST,
            Bearing.Compass.SOUTH_EAST, Bearing.Compass.SOUTH, Bearing.Compass.SOUTH_WEST,
            Bearing.Compass.WEST, Bearing.Compass.NORTH_WEST};

    /** Fallback compass names, used when no translation is available or it is blank. */
    private static final String[] ENGLISH = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private static String[] labels;

    /** The language the cached labels were read in, so switching it re-reads them. */
    private static class_2477 labelsLanguage;

    private QuestRibbon() {
    }

    /**
     * Draw the strip at its left edge and top, {@code width} wide, with a diamond as the marker.
     */
    static void draw(ThemePainter p, int x, int y, int width, double facing, OptionalDouble site, float pulse) {
        drawWith(p, x, y, width, facing, site, pulse, DIAMOND);
    }

    /** The default marker: a diamond in the title colour. */
    static final Mark DIAMOND = new Mark() {
        @Override public String[] rows() {
            return QuestMarks.DIAMOND;
        }

        @Override public int colour(ThemePainter p) {
            return p.theme().text("hud_title").color();
        }
    };

    /**
     * Draw the strip, with the given mark for the goal.
     */
    static void drawWith(ThemePainter p, int x, int y, int width, double facing, OptionalDouble site, float pulse, Mark mark) {
        // Contents are inset by the one-pixel border, so the ribbon is two pixels narrower than
        // the strip.
        int ix = x + 1;
        int iy = y + 1;
        HeadingRibbon ribbon = new HeadingRibbon(width - 2, SPAN);
        // A 7-pixel track plus a pixel of border above and below gives HEIGHT 9.
        p.skin("progress_track", ix, iy, ribbon.width(), 7);

        HeadingRibbon.Side side = site.isPresent()
                ? ribbon.side(facing, site.getAsDouble(), MARKER)
                : null;
        // NaN whenever the site is absent or off the strip, so the label-dimming test below is
        // false for every label.
        double markerX = side == HeadingRibbon.Side.ON ? ribbon.x(facing, site.getAsDouble()) : Double.NaN;

        String[] names = labels();
        // This gives 24 positions. The 8 at multiples of 45 are labelled points, and the other 16
        // are plain ticks.
        for (int degrees = 0; degrees < 360; degrees += TICK) {
            double pos = ribbon.x(facing, degrees);
            boolean major = degrees % 45 == 0;
            if (!major) {
                float fade = ribbon.fade(pos, 1);
                if (fade <= 0.0f) {
                    continue;
                }
                // Minor ticks never exceed 80% of their faded opacity.
                int colour = Argb.fade(colour(p, "hud_dim"), fade * 0.8);
                // A tick is 1 wide and 2 tall. The -0.5 centres it on its bearing.
                at(p, ix + pos - 0.5, iy + 4, () -> p.canvas().fill(0, 0, 1, 2, colour));
                continue;
            }
            // 0, 45, …, 315 map to indices 0–7, in the same order as POINTS and ENGLISH.
            int point = degrees / 45;
            String name = names[point];
            // Glyphs where the name has them, the themed font's miniature otherwise: a
            // localization the bundled atlas cannot draw must not blank the strip.
            boolean pixels = PixelLetters.covers(name);
            // 5/7 of the font's size.
            float scale = 0.71428573f;
            double nameWidth = pixels ? PixelLetters.width(name) : p.font().method_1727(name) * scale;
            // Rounding up keeps a fractional scaled width from under-measuring the label near the
            // edges.
            float fade = ribbon.fade(pos, (int) Math.ceil(nameWidth));
            // A label the marker passes over is dimmed rather than drawn through.
            if (!Double.isNaN(markerX) && Math.abs(pos - markerX) < nameWidth / 2.0 + 3.0) {
                fade *= 0.2f;
            }
            // Labels that would be almost invisible are skipped.
            if (fade <= 0.02f) {
                continue;
            }
            // North has its own colour role, the rest alternate by parity.
            String role = point == 0 ? "hud_north" : point % 2 == 0 ? "hud" : "hud_dim";
            int colour = Argb.fade(colour(p, role), fade);
            double left = ix + pos - nameWidth / 2.0;
            if (pixels) {
                at(p, left, iy + 1, () -> letters(p, name, colour));
            } else {
                p.canvas().scaled((float) left, iy + 1, scale,
                        () -> p.canvas().text(p.font(), class_2561.method_43470(name), 0, 0, colour, false));
            }
        }

        // The notch is 3 pixels wide, so -1.5 centres it on the middle of the strip. It starts one
        // row above the strip's top edge.
        at(p, ix + ribbon.centre() - 1.5, y - 1, () -> p.canvas().pixels(0, 0, NOTCH, colour(p, "hud")));

        // With no site there is no marker or arrow, only the strip, ticks, labels and notch.
        if (side == null) {
            return;
        }
        // The marker takes the "good" colour while the player faces the site.
        boolean faced = HeadingRibbon.facingSite(facing, site.getAsDouble());
        int markColour = faced ? colour(p, "hud_good") : mark.colour(p);
        switch (side) {
            case ON -> at(p, ix + markerX - 3.5,
                    iy, () -> {
                        // The default mark is recognised by identity. It is drawn through
                        // QuestMarks.diamond with a colour role, while any other mark is drawn
                        // from its own rows in the resolved colour.
                        if (mark == DIAMOND) {
                            QuestMarks.diamond(p, faced ? "hud_good" : "hud_title", 0, 0);
                        } else {
                            QuestMarks.shape(p, mark.rows(), markColour, 0, 0);
                        }
                    });
            // Both arrows are 3 columns by 5 rows and sit one pixel inside their edge. The right
            // one starts at width - 4, so its last column ends at width - 2. The alpha runs from
            // 0.45 at pulse 0 to 1.0 at pulse 1.
            case LEFT -> p.canvas().pixels(ix + 1, iy + 1, LEFT,
                    Argb.fade(markColour, 0.45 + 0.55 * pulse));
            case RIGHT -> p.canvas().pixels(ix + ribbon.width() - 4, iy + 1, RIGHT,
                    Argb.fade(markColour, 0.45 + 0.55 * pulse));
            default -> {
            }
        }
    }

    /** What the ribbon marks the goal with. */
    interface Mark {
        String[] rows();

        int colour(ThemePainter p);
    }

    /**
     * Draw translated to a position at unit scale, and put it back.
     */
    private static void at(ThemePainter p, double x, double y, Runnable draw) {
        p.canvas().scaled((float) x, (float) y, 1.0f, draw);
    }

    /** Letters laid out as text would lay them out, from the shared pixel glyphs. */
    private static void letters(ThemePainter p, String text, int colour) {
        int x = 0;
        for (int i = 0; i < text.length(); i++) {
            String[] letter = PixelLetters.letter(text.charAt(i));
            p.canvas().pixels(x, 0, letter, colour);
            // Each glyph advances by its own width plus one pixel of spacing.
            x += letter[0].length() + 1;
        }
    }

    /** A colour a theme text role resolves to. */
    private static int colour(ThemePainter p, String role) {
        return p.theme().text(role).color();
    }

    /** Compass names in the player's language: the translated word where there is one, else the English one. */
    private static String[] labels() {
        class_2477 language = class_2477.method_10517();
        // The language is compared by reference. A different language instance re-reads all eight
        // names, and the same one reuses the static cache.
        if (labels == null || labelsLanguage != language) {
            String[] read = new String[POINTS.length];
            for (int i = 0; i < POINTS.length; i++) {
                // A blank translation falls back to the English name.
                String name = class_2561.method_48321(
                        "fantasy.compass.short." + POINTS[i].key(), ENGLISH[i]).getString().strip();
                read[i] = name.isEmpty() ? ENGLISH[i] : name;
            }
            labels = read;
            labelsLanguage = language;
        }
        return labels;
    }
}

package com.galvomex.fantasy.core.ui;

import com.galvomex.fantasy.core.math.Bearing;

/**
 * A heading ribbon: a horizontal strip on which bearings are placed relative to the
 * facing, which sits at the centre.
 *
 * @param width its width in pixels; at least 11
 * @param span degrees from the centre to an edge of the strip, above 0 and at most 180
 */
public record HeadingRibbon(int width, double span) {

    /** Within this many degrees a site counts as faced. */
    public static final double FACING_SITE = 10.0;

    /** Margin at each end inside which a marker must fit to count as on the ribbon. */
    public static final int EDGE = 5;

    public enum Side {
        LEFT, ON, RIGHT
    }

    public HeadingRibbon {
        // Written negated so that a NaN span fails too.
        if (!(width >= 11 && span > 0.0 && span <= 180.0)) {
            throw new IllegalArgumentException("a ribbon needs room and a span of 0 to 180 degrees");
        }
    }

    public double centre() {
        return width / 2.0;
    }

    /** Where a bearing falls on the ribbon; the centre is the facing. */
    public double x(double facing, double bearing) {
        // centre / span pixels per degree, so a turn of exactly span degrees lands at 0 or at
        // width.
        return centre() + Bearing.turn(facing, bearing) * (centre() / span);
    }

    public Side side(double facing, double site, int markerWidth) {
        double x = x(facing, site);
        double half = markerWidth / 2.0;
        // ON only when the whole marker sits inside the EDGE margin. Otherwise the turn's sign
        // picks the side, with zero counting as RIGHT.
        return x - half >= EDGE && x + half <= width - EDGE ? Side.ON
                : Bearing.turn(facing, site) < 0 ? Side.LEFT : Side.RIGHT;
    }

    public static boolean facingSite(double facing, double site) {
        // Strict: a site exactly 10 degrees off is not faced.
        return Math.abs(Bearing.turn(facing, site)) < FACING_SITE;
    }

    /**
     * A cubic fade: held high through the middle and falling to zero where a mark of
     * {@code markWidth} would no longer fit.
     */
    public float fade(double x, int markWidth) {
        // Width 101 and mark 9 give a room of 45. x at the centre gives 1, and 22.5 px off gives
        // 0.875.
        double room = centre() - 1.0 - markWidth / 2.0;
        // Guards the division when the mark is too wide to fit at all.
        if (room <= 0) {
            return 0;
        }
        double t = Math.abs(x - centre()) / room;
        return t >= 1.0 ? 0 : (float) (1.0 - t * t * t);
    }
}

package com.galvomex.fantasy.core.seat;

import java.util.List;

/**
 * Rider headroom: lowering a rider's eye under solid blocks above them, and easing the camera
 * back up when room returns.
 */
public final class Headroom {

    /** Minimum clearance kept between the camera and a solid above it. */
    public static final double CAMERA_CLEARANCE = 0.25;

    /**
     * Fastest the camera rises back, in blocks per tick. Dropping is instant.
     */
    public static final double RISE_PER_TICK = 0.2;

    private static final double EPS = 1.0e-7;

    private Headroom() {}

    /** The vertical extent of a solid. */
    public record Span(double minY, double maxY) {}

    /**
     * The eye height at which the space {@code above} the eye fits under the lowest solid that
     * overlaps the column from {@code below} under the lowest eye up to {@code above} over the
     * natural eye.
     *
     * <p>Returns {@code naturalEye} when nothing overlaps, or when fitting would need an eye
     * lower than the lowest allowed one.</p>
     */
    public static double clearEye(double naturalEye, double lowestEye,
                                  double below, double above, List<Span> solids) {
        // The lower of the two bounds is used, so a lowestEye above the natural eye cannot raise
        // the eye.
        double floor = Math.min(lowestEye, naturalEye);
        double bottom = floor - below;
        double ceilingY = Double.POSITIVE_INFINITY;
        for (Span span : solids) {
            // Only solids overlapping the rider's vertical range count.
            if (span.minY() < naturalEye + above - EPS && span.maxY() > bottom + EPS) {
                ceilingY = Math.min(ceilingY, span.minY());
            }
        }
        if (ceilingY == Double.POSITIVE_INFINITY) {
            return naturalEye;
        }
        // Example: lowest overlapping solid at 2.0 and above 0.25 gives an eye at 1.75.
        double clear = ceilingY - above;
        // No usable lowered height: keep the natural eye.
        return clear < floor - EPS ? naturalEye : clear;
    }

    /**
     * One tick of the camera's height response toward {@code goal}: instant down, bounded up.
     */
    public static double settle(double current, double goal) {
        return goal >= current ? goal : Math.max(goal, current - RISE_PER_TICK);
    }
}

package com.galvomex.fantasy.core.math;

/**
 * Mouse wheel notch math: whole notches from scroll amounts, with the fraction carried between
 * events instead of dropped.
 */
public final class WheelNotches {

    private double pending;

    /** The whole notches of one scroll on its dominant axis, rounded down but at least one for any
     *  non-zero scroll, keeping its sign. Horizontal scroll counts negated. A tie goes to the
     *  vertical axis. */
    public static int completed(final double x, final double y) {
        // For example, x = -2 and y = 1 give a dominant of 2.
        final double dominant = Math.abs(y) >= Math.abs(x) ? y : -x;
        if (dominant == 0.0) {
            return 0;
        }
        // For example, 0.3 gives 1, 2.7 gives 2, and -0.3 gives -1.
        return (int) Math.copySign(Math.max(1.0, Math.floor(Math.abs(dominant))), dominant);
    }

    /** Adds one event's partial notches and answers the whole notches completed. A change of sign
     *  drops the carried remainder first. */
    public int add(final double partial) {
        // Reversing direction starts from zero, so a leftover fraction never cancels part of the
        // new scroll.
        if (Math.signum(partial) != Math.signum(pending)) {
            pending = 0.0;
        }
        pending += partial;
        // The int cast truncates toward zero, so the kept remainder has the same sign as the
        // scroll. For example, 0.4 three times answers 0, 0, 1 and leaves about 0.2.
        final int whole = (int) pending;
        pending -= whole;
        return whole;
    }

    /** Forgets the carried fraction. */
    public void reset() {
        pending = 0.0;
    }
}

package com.galvomex.fantasy.core.ui;

/**
 * Scales that land on whole screen pixels at a given GUI scale.
 */
public final class PixelScale {

    private PixelScale() {
    }

    /**
     * The scale nearest {@code ideal} that is a whole number of screen pixels per GUI pixel,
     * at least one and at most the full GUI scale.
     */
    public static float nearest(double ideal, double guiScale) {
        if (guiScale <= 1) {
            // No smaller whole step exists.
            return 1F;
        }
        // Screen pixels, rounded and kept within 1..guiScale: ideal 0.5 at guiScale 3 rounds 1.5
        // to 2, giving 2/3.
        double sixtyFourths = Math.min(guiScale, Math.max(1, Math.round(guiScale * ideal)));
        return (float) (sixtyFourths / guiScale);
    }

    /**
     * Where a {@code box}-wide span should start to hold a centred {@code advance}-wide item,
     * not counting the advance's trailing pixel.
     */
    public static float centred(int box, int advance) {
        // Box 20, advance 9: (20 - 8) / 2 = 6. An advance of 0 counts as 0.
        return (box - Math.max(0, advance - 1)) / 2F;
    }

    /** {@code length} scaled and rounded up, ignoring tiny float error. */
    public static int length(int length, float paintScale) {
        // The 0.0001 keeps a product a hair above 3, such as 10 * 0.3F, from rounding up to 4.
        return (int) Math.ceil(length * paintScale - 0.0001F);
    }
}

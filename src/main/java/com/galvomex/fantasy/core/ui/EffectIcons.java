package com.galvomex.fantasy.core.ui;

/**
 * The sizing and timing rules of the status-effect display.
 */
public final class EffectIcons {

    private EffectIcons() {
    }

    /** An icon frame's size in pixels. */
    public static final int FRAME = 24;

    /** From one icon to the next. */
    public static final int STEP = 25;

    /** The height of one row of icons. */
    public static final int ROW = 26;

    /** Ticks left at which an icon starts to blink. */
    public static final int BLINK_TICKS = 200;

    /**
     * The top of the mount's effect row, below whichever of the player's rows are shown.
     *
     * @param top the top of the first row
     */
    public static int mountRowTop(int top, boolean playerBeneficial, boolean playerHarmful) {
        // Harmful effects push the mount row down two rows whether or not beneficial ones are
        // shown.
        return top + (playerHarmful ? ROW * 2 : playerBeneficial ? ROW : 0);
    }

    /**
     * How visible an icon is: fading and pulsing over its last {@link #BLINK_TICKS} ticks.
     *
     * @param duration ticks left; negative is a permanent effect, drawn solid
     * @param ambient an ambient effect, always drawn solid
     */
    public static float alpha(int duration, boolean ambient) {
        if (ambient || duration < 0 || duration > BLINK_TICKS) {
            return 1.0F;
        }
        // Grows from 0 at 200 ticks left to 10 at zero, so the pulse strengthens as the effect
        // runs out.
        int left = 10 - duration / 20;
        // Equal to duration / 100, capped at 0.5: 40 ticks left gives 0.4.
        float fade = clamp(duration / 10.0F / 5.0F * 0.5F, 0.0F, 0.5F);
        // The cosine repeats every 10 ticks. Its amplitude is left / 40, up to 0.25, so at 0 ticks
        // left alpha is 0 + 0.25.
        float pulse = (float) Math.cos(duration * Math.PI / 5.0) * clamp(left / 10.0F * 0.25F, 0.0F, 0.25F);
        return clamp(fade + pulse, 0.0F, 1.0F);
    }

    /**
     * {@code ticks} as the label reads, rounded up to whole seconds: {@code m:ss} under ten
     * minutes, then whole minutes, then whole hours. A permanent effect prints nothing.
     */
    public static String timeLeft(int ticks) {
        if (ticks < 0) {
            return "";
        }
        // Rounds up: 1 to 20 ticks read as one second, and 21 ticks as two.
        int seconds = (ticks + 19) / 20;
        if (seconds < 60 * 10) {
            // 599 s reads "9:59"; 600 s falls through to "10m" and 3600 s to "1h", both truncated.
            return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
        }
        if (seconds < 60 * 60) {
            return seconds / 60 + "m";
        }
        return seconds / 3600 + "h";
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}

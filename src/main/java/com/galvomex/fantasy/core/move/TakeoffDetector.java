/*
 * Turns per-tick jump and ability input into a one-tick takeoff signal for the chosen style. It
 * must be called once per tick, because each call advances the hold counter. It also remembers the
 * last unpaired jump press; reset clears both.
 */
package com.galvomex.fantasy.core.move;

public final class TakeoffDetector {

    public static final int DOUBLE_TAP_TICKS = 7;

    public static final int HOLD_TICKS = 10;

    /**
     * Sentinel so far back that a real tick minus it is far beyond the tap window, yet the
     * subtraction cannot overflow.
     */
    private long lastPressTick = Long.MIN_VALUE / 2;
    private int heldTicks;

    public boolean update(
            TakeoffStyle style,
            MovementMode mode,
            boolean jumpHeld,
            boolean jumpPressed,
            boolean abilityHeld,
            long tick) {

        heldTicks = jumpHeld ? heldTicks + 1 : 0;

        return switch (style) {
            case DOUBLE_JUMP -> jumpPressed && doubleTap(tick);
            // Equality fires once per hold, on the tenth consecutive held tick.
            case HOLD_JUMP   -> heldTicks == HOLD_TICKS;
            case ABILITY_KEY -> abilityHeld;
            case FALL -> {
                if (!jumpPressed) yield false;
                if (mode == MovementMode.GLIDING) {
                    lastPressTick = Long.MIN_VALUE / 2;
                    yield true;
                }
                yield doubleTap(tick);
            }
            default -> throw new IllegalStateException("Unknown style " + style);
        };
    }

    private boolean doubleTap(long tick) {
        // Presses at ticks 100 and 105 fire (gap 5); firing forgets the press, so a third press
        // starts a new pair.
        boolean fire = tick - lastPressTick <= DOUBLE_TAP_TICKS;
        lastPressTick = fire ? Long.MIN_VALUE / 2 : tick;
        return fire;
    }

    public void reset() {
        lastPressTick = Long.MIN_VALUE / 2;
        heldTicks = 0;
    }
}

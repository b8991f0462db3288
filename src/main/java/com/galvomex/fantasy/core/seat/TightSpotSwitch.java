package com.galvomex.fantasy.core.seat;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

/**
 * Decides when a mounted player's camera is switched to first person in a tight spot,
 * and when it is given back. Pure: the caller feeds it the facts each tick (riding,
 * current perspective, whether the feature is enabled, whether the player is ducking,
 * and the room behind the camera) and applies the action it names.
 *
 * <p>Rules: override only from third person and only while enabled, and release only
 * after a sustained run of open room so it doesn't flicker. Ducking counts as tight.</p>
 */
public final class TightSpotSwitch {

    /** The gap, in blocks, under which the camera is switched to first person. */
    public static final double TIGHT_ROOM = 1.0D;

    /** The gap that counts as open again — past {@link #TIGHT_ROOM} so a jolt can't flicker. */
    public static final double ROOMY = 1.5D;

    /** Consecutive open ticks before a restore is allowed. */
    public static final int ROOM_TICKS = 10;

    /** What the caller should do this tick. */
    public enum Action {
        NONE,
        /** Save the player's perspective and snap to first person. */
        TO_FIRST_PERSON,
        /** Put the saved perspective back. */
        RESTORE,
        /** Drop any remembered override without changing the perspective. */
        FORGET
    }

    private boolean overridden;
    /**
     * Set when the player leaves an override by hand: no new override until the room
     * opens again or riding ends.
     */
    private boolean declined;
    private int roomTicks;

    /**
     * One tick. {@code room} is only sampled while riding and in (or overridden out of)
     * third person, and not while ducking.
     */
    public Action tick(boolean riding, boolean firstPerson, boolean enabled,
            BooleanSupplier duckHeld, DoubleSupplier room) {
        // The player switched back to third person by hand mid-override: the override
        // is spent and not reapplied for this tight spot.
        boolean forget = false;
        // Being out of first person while overridden means the player left the override by hand.
        if (overridden && !firstPerson) {
            overridden = false;
            declined = true;
            forget = true;
        }
        boolean tight = false;
        boolean roomy = true;
        // The suppliers are called only here, so room is not sampled when it does not matter.
        if (riding && (overridden || !firstPerson)) {
            if (duckHeld.getAsBoolean()) {
                // Ducking counts as tight and never as roomy.
                tight = true;
                roomy = false;
            } else {
                double gap = room.getAsDouble();
                tight = gap < TIGHT_ROOM;
                roomy = gap >= ROOMY;
            }
        }
        // Saturates at ROOM_TICKS. Any tick that is not roomy resets the count, including a gap
        // between 1.0 and 1.5 and any tick spent ducking.
        roomTicks = roomy ? Math.min(roomTicks + 1, ROOM_TICKS) : 0;

        if (riding && roomTicks < ROOM_TICKS) {
            // declined blocks a fresh override until the room has stayed open for ROOM_TICKS or
            // riding ends.
            if (tight && !overridden && !declined && !firstPerson && enabled) {
                overridden = true;
                return Action.TO_FIRST_PERSON;
            }
            // FORGET tells the caller to drop the saved perspective without touching the camera.
            return forget ? Action.FORGET : Action.NONE;
        }
        // Not riding, or the room stayed open long enough: give back any override.
        declined = false;
        if (overridden) {
            overridden = false;
            return Action.RESTORE;
        }
        return forget ? Action.FORGET : Action.NONE;
    }

    /** True while the camera was forced and not yet restored. */
    public boolean overridden() {
        return overridden;
    }

    /**
     * Clears all state, including an active override, without asking the caller to restore it.
     */
    public void reset() {
        overridden = false;
        declined = false;
        roomTicks = 0;
    }
}

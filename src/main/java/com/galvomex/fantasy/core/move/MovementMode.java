package com.galvomex.fantasy.core.move;

/** How a mount is moving this tick. */
public enum MovementMode {
    GROUND,
    FLYING,
    HOVERING,
    GLIDING,
    SWIMMING_SURFACE,
    SWIMMING_UNDERWATER,
    SWIMMING_LAVA,
    CLIMBING;

    /** True while the mount is off the ground in any airborne form. */
    public boolean isAirborne() {
        return this == FLYING || this == HOVERING || this == GLIDING;
    }

    /** Whether this gait moves the mount under its own power. */
    public boolean selfPropelled() {
        // Every airborne mode counts; only GROUND and SWIMMING_SURFACE never do.
        return isAirborne()
                || this == SWIMMING_UNDERWATER
                || this == SWIMMING_LAVA
                || this == CLIMBING;
    }
}

/*
 * Immutable snapshot of one tick of rider controls: movement axes, three key flags and look
 * angles.
 */
package com.galvomex.fantasy.core.move;

public record RiderInput(
        float forward,
        float strafe,
        boolean jump,
        boolean descend,
        boolean ability1,
        float yaw,
        float pitch) {

    public static final RiderInput NONE = new RiderInput(0f, 0f, false, false, false, 0f, 0f);

    /**
     * Only forward and strafe are clamped: NaN or infinity becomes 0 and 1.7 becomes 1, while yaw
     * and pitch pass unchanged.
     */
    public RiderInput {
        forward = clampUnit(forward);
        strafe = clampUnit(strafe);
    }

    private static float clampUnit(float v) {
        if (!Float.isFinite(v)) return 0f;
        return Math.max(-1f, Math.min(1f, v));
    }

    public static RiderInput idle(float yaw) {
        return new RiderInput(0f, 0f, false, false, false, yaw, 0f);
    }

    /**
     * Ignores ability1 and the look angles.
     */
    public boolean hasMovement() {
        return forward != 0f || strafe != 0f || jump || descend;
    }
}

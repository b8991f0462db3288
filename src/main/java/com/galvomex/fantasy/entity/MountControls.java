package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.core.move.RiderInput;
import com.galvomex.fantasy.network.MountNetwork;

/**
 * Latest rider control state, set locally or from {@link MountNetwork.ControlPayload}s. If no
 * update arrives for {@link #STALE_TICKS} ticks, the held inputs reset to neutral.
 */
public final class MountControls {
    /**
     * The gap must exceed 40, so input received at tick 100 is cleared at tick 141.
     */
    private static final long STALE_TICKS = 40L;

    // `jump` is the held input. `jumpPressPending` records a rising edge, which becomes
    // readable through `jumpPressed` for one tick.
    private boolean jump;
    private boolean jumpPressPending;
    private boolean jumpPressed;
    private boolean descend;
    private boolean ability1;
    private float forward;
    private float strafe;
    private long receivedAt;
    private long now;

    void apply(MountNetwork.ControlPayload payload) {
        // Bit 1 is jump, bit 2 is descend and bit 4 is ability1, matching toPayload.
        setJump((payload.flags() & 1) != 0);
        descend = (payload.flags() & 2) != 0;
        ability1 = (payload.flags() & 4) != 0;
        // Network values are reduced to -1, 0 or 1. Local input keeps its magnitude.
        forward = Math.signum(payload.forward());
        strafe = Math.signum(payload.strafe());
        // This stamps the time of the last tick call, or 0 before the first one.
        receivedAt = now;
    }

    public void setLocal(boolean jump, boolean descend, boolean ability1, float forward, float strafe) {
        setJump(jump);
        this.descend = descend;
        this.ability1 = ability1;
        this.forward = forward;
        this.strafe = strafe;
        receivedAt = now;
    }

    private void setJump(boolean held) {
        if (held && !jump) {
            jumpPressPending = true;
        }
        jump = held;
    }

    /** Forget all held input, including any pending jump press. */
    void release() {
        jump = false;
        jumpPressPending = false;
        jumpPressed = false;
        descend = false;
        ability1 = false;
        forward = 0F;
        strafe = 0F;
    }

    void tick(long gameTime) {
        now = gameTime;
        // Promote the pending press into this tick's readable edge, then clear it so each press
        // is seen by exactly one tick of logic.
        jumpPressed = jumpPressPending;
        jumpPressPending = false;
        // Expiry does not clear a press already promoted this tick.
        if (now - receivedAt > STALE_TICKS) {
            jump = false;
            descend = false;
            ability1 = false;
            forward = 0F;
            strafe = 0F;
        }
    }

    boolean steering() {
        return forward != 0F || strafe != 0F || jump || descend;
    }

    /** True on the single tick a jump was pressed - use this to START a jump, never to hold one. */
    boolean jumpPressed() {
        return jumpPressed;
    }

    RiderInput toInput(float yaw, float pitch) {
        return new RiderInput(forward, strafe, jump, descend, ability1, yaw, pitch);
    }

    RiderInput toInput(float yaw, float pitch, float zza, float xxa) {
        // The zza and xxa values replace the stored forward and strafe.
        return new RiderInput(zza, xxa, jump, descend, ability1, yaw, pitch);
    }

    public MountNetwork.ControlPayload toPayload(int entityId) {
        int flags = (jump ? 1 : 0) | (descend ? 2 : 0) | (ability1 ? 4 : 0);
        // After the cast, forward and strafe travel as -1, 0 or 1.
        return new MountNetwork.ControlPayload(entityId, (byte) flags,
                (byte) Math.signum(forward), (byte) Math.signum(strafe));
    }
}

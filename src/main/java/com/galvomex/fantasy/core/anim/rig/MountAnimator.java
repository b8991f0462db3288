package com.galvomex.fantasy.core.anim.rig;

import com.galvomex.fantasy.core.anim.clip.PoseBuffer;
import com.galvomex.fantasy.core.anim.controller.ControllerState;

/**
 * Per-instance runtime state for one mount. Each instance owns its
 * own; the heavy {@link MountRig} is shared.
 */
public final class MountAnimator {

    private final MountRig rig;
    private final ControllerState state;
    private final PoseBuffer pose;
    private final MountAnimInputs inputs = new MountAnimInputs();

    /**
     * Package-private: instances come from MountRig.newAnimator(). The buffer is sized to the
     * rig's bone count, which SeatAnchor.sample checks before reading a pose.
     */
    MountAnimator(MountRig rig) {
        this.rig = rig;
        this.state = rig.controller().newState();
        this.pose = new PoseBuffer(rig.model().boneCount());
    }

    public MountRig rig() { return rig; }

    /** The input holder used by {@link #tick()}. */
    public MountAnimInputs inputs() { return inputs; }

    /** Advance one tick using the inputs last filled. */
    public void tick() { state.tick(inputs); }

    /**
     * Ticks with a caller-supplied holder and leaves the inputs() holder untouched.
     */
    public void tick(MountAnimInputs explicitInputs) { state.tick(explicitInputs); }

    /** Sample the local pose at this frame's partial tick. Reuses an internal buffer. */
    public PoseBuffer sample(float partialTick) {
        // The returned buffer is overwritten by the next call; copy it to keep a frame.
        state.sample(partialTick, pose);
        return pose;
    }

    public String currentClip() { return state.currentClip(); }
}

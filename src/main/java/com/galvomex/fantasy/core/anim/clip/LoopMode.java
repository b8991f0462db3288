package com.galvomex.fantasy.core.anim.clip;

/** What a clip does when its timeline runs out. */
public enum LoopMode {
    /**
     * Only LOOP has its time wrapped by ControllerState; the other modes keep counting past the
     * length.
     */
    ONCE,
    LOOP,

    /** Plays once and then <b>holds the last frame</b>. */
    HOLD_ON_LAST_FRAME
}

package com.galvomex.fantasy.core.anim.clip;

/** How a timeline moves between two keyframes. */
public enum Interpolation {
    /** Straight lerp. */
    LINEAR,

    /** Catmull-Rom spline through the keys. */
    CATMULLROM,

    /** The value holds until the next key. */
    STEP
}

package com.galvomex.fantasy.core.port;

import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.move.Surface;

/**
 * Asks the host whether something solid touches a body on a given side.
 */
@FunctionalInterface
public interface SurfaceProbe {

    /** How far out from a face a probe looks for contact. */
    double CONTACT_GAP = 0.05D;

    /**
     * Whether anything solid touches the given side of the body, with the probe shifted by
     * {@code offset}.
     */
    boolean touches(Surface side, Vec3 offset);

    /** Whether anything solid touches the given side, without an offset. */
    default boolean touches(Surface side) {
        // Vec3.ZERO probes the body where it stands.
        return touches(side, Vec3.ZERO);
    }

    /** Whether a wall touches the given side at {@code stepHeight} above the body. */
    default boolean wallAboveStep(Surface side, double stepHeight) {
        // Only the Y of the offset is set, so the probe checks the same side, higher up.
        return touches(side, new Vec3(0.0D, stepHeight, 0.0D));
    }
}

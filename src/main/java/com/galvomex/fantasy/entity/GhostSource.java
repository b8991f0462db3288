package com.galvomex.fantasy.entity;

import java.util.Optional;

/**
 * What a ghost needs to know about the entity it mirrors: the source's id,
 * its type name, its translucency and optional tint, glow and cosmetics.
 */
public interface GhostSource {

    /** The id of this source entity. */
    int ghostSourceId();

    /** This source entity's type name, if any. */
    Optional<String> ghostTypeName();

    /** This frame's translucency for the given partial tick. */
    float ghostAlpha(float partialTick);

    /** An RGB tint for the ghost. Default: white (no tint). */
    default int ghostTint() {
        // This is a plain 0xRRGGBB value with no alpha byte. Translucency comes from ghostAlpha
        // instead.
        return 0xFFFFFF;
    }

    /** Whether the ghost glows. Default false. */
    default boolean ghostGlows() {
        return false;
    }

    /** Optional per-source cosmetics applied to the ghost. A no-op by default. */
    default void dressGhost(FantasyBeast ghost) {
    }
}

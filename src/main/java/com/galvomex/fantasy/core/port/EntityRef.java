package com.galvomex.fantasy.core.port;

import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.math.Vec3;

import java.util.List;
import java.util.UUID;

/**
 * A living thing, seen only as far as the mechanics need.
 *
 * Targets and casters both present one of these, so a spell never learns its host's entity class.
 */
public interface EntityRef {

    UUID uuid();

    /** Feet position, in blocks. */
    Vec3 position();

    /** Eye position, in blocks. */
    Vec3 eyePosition();

    /** Head-turn left and right, in degrees. */
    float yaw();

    /** Head-tilt up and down, in degrees. */
    float pitch();

    /** Collision width. */
    double width();

    /** Collision height. */
    double height();

    /** A player, not a mob. */
    boolean isPlayer();

    /** A hostile mob. */
    boolean isHostile();

    /**
     * playersNear keeps only entities for which this is true.
     */
    boolean isAlive();

    boolean isSmall();

    /** Whether the entity is sprinting. */
    default boolean sprinting() {
        // A back that cannot read sprinting answers false, as if the entity were not sprinting.
        return false;
    }

    /**
     * Whether the target is holding any of the given items.
     *
     * Defaults to false, because a port that cannot read a hand must not invent a holding.
     */
    default boolean holds(List<IdRef> items) {
        return false;
    }

    /** Whether the target is crouching right now. */
    default boolean crouching() {
        // Likewise false where a back cannot tell.
        return false;
    }
}

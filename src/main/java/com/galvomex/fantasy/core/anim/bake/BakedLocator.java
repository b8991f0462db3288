package com.galvomex.fantasy.core.anim.bake;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.Objects;

/**
 * An attach point, carried by the bone it belongs to.
 *
 * <p>{@code localOffset} is in that bone's frame (entity-model units, relative to
 * the bone pivot) so a renderer can follow the bone as it animates.
 * {@code entityPosition} is the point of the <b>rest pose</b> already
 * converted to entity space.
 *
 * @param name           locator name
 * @param bone           index of the {@link BakedBone} it belongs to
 * @param localOffset    position in the bone's frame, entity-model units, relative to the bone pivot
 * @param rotation       rotation in radians
 * @param entityPosition rest-pose position in entity space
 */
public record BakedLocator(String name, int bone, Vec3 localOffset, Vec3 rotation, Vec3 entityPosition) {

    public BakedLocator {
        // All four parts are required, so a null fails at construction and not later at render
        // time.
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(localOffset, "localOffset");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(entityPosition, "entityPosition");
    }
}

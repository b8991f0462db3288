package com.galvomex.fantasy.core.anim.geo;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.Objects;

/** A locator point on a bone, with its offset and rotation. */
public record GeoLocator(String name, String path, Vec3 offset, Vec3 rotation) {
    /**
     * Rotation is never null here; the parser passes Vec3.ZERO when a locator gives none.
     */
    public GeoLocator {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(offset, "offset");
        Objects.requireNonNull(rotation, "rotation");
    }
}

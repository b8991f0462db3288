/*
 * Holds one parsed bone of a geometry model; its parent is kept as a name for GeoValidator to
 * resolve later.
 */
package com.galvomex.fantasy.core.anim.geo;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** A bone with its parent link, its pivot and rotation, cubes and locators. */
public record GeoBone(
    String name,
    String path,
    Optional<String> parent,
    Vec3 pivot,
    Vec3 rotation,
    boolean mirror,
    double inflate,
    List<GeoCube> cubes,
    List<GeoLocator> locators
) {
    public GeoBone {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(parent, "parent");
        Objects.requireNonNull(pivot, "pivot");
        Objects.requireNonNull(rotation, "rotation");
        // List.copyOf rejects a null list or null elements and makes the bone's lists
        // unmodifiable.
        cubes = List.copyOf(cubes);
        locators = List.copyOf(locators);
    }
}

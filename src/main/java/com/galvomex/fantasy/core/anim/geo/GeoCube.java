package com.galvomex.fantasy.core.anim.geo;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.Objects;
import java.util.Optional;

/**
 * A cube. A rotated cube must also carry an explicit {@code pivot}; {@link GeoValidator} rejects
 * rotated cubes without one.
 */
public record GeoCube(
    String path,
    Vec3 origin,
    Vec3 size,
    CubeUv uv,
    double inflate,
    boolean mirror,
    Optional<Vec3> pivot,
    Vec3 rotation
) {
    public GeoCube {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(size, "size");
        Objects.requireNonNull(uv, "uv");
        // An absent pivot is Optional.empty(), never null.
        Objects.requireNonNull(pivot, "pivot");
        Objects.requireNonNull(rotation, "rotation");
    }

    /** {@code true} if the cube rotates at all — then {@link #pivot()} must be set. */
    public boolean isRotated() {
        // The comparison is exact, so -0.0 counts as unrotated. A NaN component counts as rotated,
        // so that cube also needs a pivot.
        return rotation.x() != 0.0 || rotation.y() != 0.0 || rotation.z() != 0.0;
    }
}

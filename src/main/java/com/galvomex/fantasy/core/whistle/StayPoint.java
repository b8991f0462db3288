package com.galvomex.fantasy.core.whistle;

import java.util.Objects;

/**
 * Where a tame was told to stay: a point and the id of the dimension it is in.
 * Plain geometry with no engine types.
 */
public record StayPoint(double x, double y, double z, String dimension) {

    public StayPoint {
        Objects.requireNonNull(dimension, "dimension");
    }

    /** The squared distance from (x, y, z) to this point. */
    public double distanceSqr(double fromX, double fromY, double fromZ) {
        double dx = fromX - x;
        double dy = fromY - y;
        double dz = fromZ - z;
        return dx * dx + dy * dy + dz * dz;
    }
}

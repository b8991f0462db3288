package com.galvomex.fantasy.core.port;

import com.galvomex.fantasy.core.math.Vec3;

/** A block position in the world. */
public record BlockPos3(int x, int y, int z) {

    /** The block holding the point. */
    public static BlockPos3 containing(Vec3 point) {
        return new BlockPos3((int) Math.floor(point.x()), (int) Math.floor(point.y()), (int) Math.floor(point.z()));
    }

    /** The middle of the block. */
    public Vec3 center() {
        return new Vec3(x + 0.5, y + 0.5, z + 0.5);
    }

    public BlockPos3 offset(int dx, int dy, int dz) {
        return new BlockPos3(x + dx, y + dy, z + dz);
    }

    public BlockPos3 below() {
        return offset(0, -1, 0);
    }
}

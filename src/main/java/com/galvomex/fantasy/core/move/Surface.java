/*
 * Names the six axis-aligned faces a body can cling to. Each holds a unit vector pointing toward
 * the face and its inverse as the face's normal. Lookups by ordinal or name fall back to FLOOR.
 */
package com.galvomex.fantasy.core.move;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.List;

public enum Surface {

    /**
     * FLOOR lies below, so its normal is (0, 1, 0) and points up.
     */
    FLOOR(0, -1, 0),
    CEILING(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private static final List<Surface> WALLS = List.of(NORTH, SOUTH, WEST, EAST);

    /**
     * Cached once because each values() call returns a fresh array copy.
     */
    private static final Surface[] VALUES = values();

    private final Vec3 towards;
    private final Vec3 normal;

    Surface(int x, int y, int z) {
        this.towards = new Vec3(x, y, z);
        this.normal  = new Vec3(-x, -y, -z);
    }

    public Vec3 towards() { return towards; }

    public Vec3 normal() { return normal; }

    /**
     * True for the four faces with no vertical part.
     */
    public boolean isWall() {
        return towards.y() == 0.0;
    }

    public static List<Surface> walls() {
        return WALLS;
    }

    public Surface opposite() {
        return switch (this) {
            case FLOOR   -> CEILING;
            case CEILING -> FLOOR;
            case NORTH   -> SOUTH;
            case SOUTH   -> NORTH;
            case WEST    -> EAST;
            case EAST    -> WEST;
        };
    }

    public static Surface byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : FLOOR;
    }

    /**
     * Matches exactly and case-sensitively; a null or unknown name yields FLOOR.
     */
    public static Surface byName(String name) {
        for (Surface surface : VALUES) {
            if (surface.name().equals(name)) {
                return surface;
            }
        }
        return FLOOR;
    }
}

/*
 * Record of the world near the rider: ground and fluid contact, collisions, whether a tall wall
 * lies ahead, height above ground and y. Both shorter constructors hand their values to the
 * canonical one and fill the flags they omit with false.
 */
package com.galvomex.fantasy.core.move;

/**
 * A snapshot of the world around the rider.
 */
public record Environment(
        boolean onGround,
        boolean inWater,
        boolean eyesInWater,
        boolean inLava,
        boolean horizontalCollision,
        boolean tallWallAhead,
        double heightAboveGround,
        double y,
        boolean wading,
        boolean bankAhead) {

    /** Without {@code wading} or {@code bankAhead}; both are false. */
    public Environment(boolean onGround, boolean inWater, boolean eyesInWater, boolean inLava,
                       boolean horizontalCollision, boolean tallWallAhead,
                       double heightAboveGround, double y) {
        // The canonical order is kept, so the result equals a full construction with both trailing
        // flags false.
        this(onGround, inWater, eyesInWater, inLava, horizontalCollision, tallWallAhead,
                heightAboveGround, y, false, false);
    }

    /** Without {@code bankAhead}, which is false. */
    public Environment(boolean onGround, boolean inWater, boolean eyesInWater, boolean inLava,
                       boolean horizontalCollision, boolean tallWallAhead,
                       double heightAboveGround, double y, boolean wading) {
        // Only bankAhead is defaulted here; wading is passed through as given.
        this(onGround, inWater, eyesInWater, inLava, horizontalCollision, tallWallAhead,
                heightAboveGround, y, wading, false);
    }
}

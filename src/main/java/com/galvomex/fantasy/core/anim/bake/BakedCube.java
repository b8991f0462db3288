package com.galvomex.fantasy.core.anim.bake;

/**
 * One axis-aligned box, already resolved into its bone's pivot frame.
 *
 * @param x        X of the box's minimum corner, relative to the pivot
 * @param y        Y of the box's minimum corner, relative to the pivot (Y-down)
 * @param z        Z of the box's minimum corner, relative to the pivot
 * @param width    size along X
 * @param height   size along Y
 * @param depth    size along Z
 * @param u        texture U offset the box samples from
 * @param v        texture V offset the box samples from
 * @param inflate  outward expansion in model units
 * @param mirror   whether the texture is mirrored
 */
public record BakedCube(
        float x, float y, float z,
        float width, float height, float depth,
        int u, int v,
        float inflate,
        boolean mirror
) {
}

package com.galvomex.fantasy.core.anim.bake;

import java.util.List;
import java.util.Objects;

/**
 * One renderable bone.
 *
 * <p>The position is relative to the <b>parent bone's pivot</b>, in entity-model
 * units (one block = 16); a root bone's position is in model space. Render
 * children after their parent so the parent's transform is already applied.
 *
 * @param name      bone name
 * @param parent    index of the parent bone, or {@code -1} for the root
 * @param x         X position relative to the parent pivot
 * @param y         Y position relative to the parent pivot (flipped into entity-model Y-down space)
 * @param z         Z position relative to the parent pivot
 * @param xRot      rotation about X in radians
 * @param yRot      rotation about Y in radians
 * @param zRot      rotation about Z in radians
 * @param cubes     this bone's own geometry, in its own frame
 * @param synthetic {@code true} for a bone inserted to carry a rotated cube;
 *                  see {@link BakedModel#bones()}
 */
public record BakedBone(
        String name,
        int parent,
        float x, float y, float z,
        float xRot, float yRot, float zRot,
        List<BakedCube> cubes,
        boolean synthetic
) {

    public BakedBone {
        // The name is required because BakedModel indexes bones by name.
        Objects.requireNonNull(name, "name");
        // The cubes are copied into an unmodifiable list, so the bone cannot change after
        // construction.
        cubes = List.copyOf(cubes);
    }

    /** {@code true} for the bone with no parent. */
    public boolean isRoot() {
        // Any negative parent counts as a root, not only -1.
        return this.parent < 0;
    }
}

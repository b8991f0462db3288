package com.galvomex.fantasy.core.anim.bake;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A flattened, render-ready model.
 *
 * <p>Every bone is resolved into a parent-relative offset and Euler angles in
 * radians, rotated cubes have been hoisted onto extra bones, and locators carry
 * both bone-local and entity-space positions.
 */
public final class BakedModel {

    private final String identifier;
    private final int textureWidth;
    private final int textureHeight;
    private final List<BakedBone> bones;
    private final List<BakedLocator> locators;
    /**
     * This map is filled once in the constructor and is only read after that.
     */
    private final Map<String, Integer> boneIndex = new HashMap<>();

    /**
     * @param identifier    {@code geometry.*} identifier
     * @param textureWidth  intended texture width in texels
     * @param textureHeight intended texture height in texels
     * @param bones         bones, parents first
     * @param locators      attach points in bone-local and entity space
     */
    public BakedModel(
            final String identifier,
            final int textureWidth,
            final int textureHeight,
            final List<BakedBone> bones,
            final List<BakedLocator> locators
    ) {
        this.identifier = Objects.requireNonNull(identifier, "identifier");
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        // The lists are copied before the checks below, so later edits to the caller's lists
        // cannot undo them.
        this.bones = List.copyOf(bones);
        this.locators = List.copyOf(locators);
        for (int i = 0; i < this.bones.size(); i++) {
            final BakedBone bone = this.bones.get(i);
            // putIfAbsent returns the earlier index when the name is already mapped, which detects
            // a duplicate in the same step as inserting.
            if (this.boneIndex.putIfAbsent(bone.name(), i) != null) {
                throw new IllegalArgumentException("Duplicate bone name '" + bone.name() + "'");
            }
            // A parent must sit at a strictly smaller index. This enforces parents-first order and
            // rules out a bone parenting itself. A parent of -1 always passes.
            if (bone.parent() >= i) {
                throw new IllegalArgumentException(
                        "Bone '" + bone.name() + "' comes before its parent"
                );
            }
        }
    }

    public String identifier() {
        return this.identifier;
    }

    public int textureWidth() {
        return this.textureWidth;
    }

    public int textureHeight() {
        return this.textureHeight;
    }

    /**
     * The bones, in an order where a parent always comes before its children.
     * A renderer can walk this list once and push/pop a transform stack.
     */
    public List<BakedBone> bones() {
        return this.bones;
    }

    /** Number of bones, including any synthesised for rotated cubes. */
    public int boneCount() {
        return this.bones.size();
    }

    /**
     * Looks up a bone by name.
     *
     * @return its index, or {@code -1} if there is no such bone
     */
    public int boneIndex(final String name) {
        final Integer index = this.boneIndex.get(name);
        // -1 here matches the parent convention used by BakedBone.
        return index == null ? -1 : index;
    }

    /** The attach points. */
    public List<BakedLocator> locators() {
        return this.locators;
    }

    /** Looks up a locator by name. */
    public Optional<BakedLocator> locator(final String name) {
        // This is a linear scan. Duplicate locator names are not rejected, so the first one wins.
        return this.locators.stream().filter(locator -> locator.name().equals(name)).findFirst();
    }
}

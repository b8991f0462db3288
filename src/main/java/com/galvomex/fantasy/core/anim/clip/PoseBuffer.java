package com.galvomex.fantasy.core.anim.clip;

import java.util.Arrays;

/**
 * Per-bone local rotation / position / scale, stored in one flat {@code float} array.
 */
public final class PoseBuffer {
    /**
     * Nine floats per bone: rotation, position, scale, three each. For example, bone 2's scale x
     * is at 2 * 9 + 6 = 24.
     */
    private static final int STRIDE = 9;
    private static final int ROTATION_AT = 0;
    private static final int POSITION_AT = 3;
    private static final int SCALE_AT = 6;

    private final int boneCount;

    /** {@code [rot xyz | pos xyz | scale xyz]} per bone. */
    private final float[] values;

    /** An identity (rest) pose: zero rotation, zero position, unit scale for every bone. */
    public PoseBuffer(int boneCount) {
        if (boneCount < 0) {
            throw new IllegalArgumentException("boneCount must be >= 0 but was " + boneCount);
        }
        this.boneCount = boneCount;
        // Zero bones gives an empty array, and every loop below does nothing.
        this.values = new float[boneCount * STRIDE];
        // A new float array is all zeros, so reset is what sets the scale components to 1.
        reset();
    }

    public int boneCount() {
        return boneCount;
    }

    /** Back to the identity pose. */
    public void reset() {
        for (int bone = 0; bone < boneCount; bone++) {
            resetBone(bone);
        }
    }

    public void resetBone(int bone) {
        int base = bone * STRIDE;
        // Clears rotation and position together: the first six floats, up to SCALE_AT.
        Arrays.fill(values, base, base + 6, 0f);
        Arrays.fill(values, base + SCALE_AT, base + STRIDE, 1f);
    }

    public float rotX(int bone) { return values[bone * STRIDE + ROTATION_AT]; }
    public float rotY(int bone) { return values[bone * STRIDE + ROTATION_AT + 1]; }
    public float rotZ(int bone) { return values[bone * STRIDE + ROTATION_AT + 2]; }

    public float posX(int bone) { return values[bone * STRIDE + POSITION_AT]; }
    public float posY(int bone) { return values[bone * STRIDE + POSITION_AT + 1]; }
    public float posZ(int bone) { return values[bone * STRIDE + POSITION_AT + 2]; }

    public float scaleX(int bone) { return values[bone * STRIDE + SCALE_AT]; }
    public float scaleY(int bone) { return values[bone * STRIDE + SCALE_AT + 1]; }
    public float scaleZ(int bone) { return values[bone * STRIDE + SCALE_AT + 2]; }

    /** {@code axis} is 0/1/2 for x/y/z. */
    public float get(int bone, ChannelType channel, int axis) {
        return values[bone * STRIDE + offset(channel) + axis];
    }

    /** Writes the three components of one channel of a bone. */
    public void set(int bone, ChannelType channel, float x, float y, float z) {
        int base = bone * STRIDE + offset(channel);
        values[base] = x;
        values[base + 1] = y;
        values[base + 2] = z;
    }

    /** Copies another pose of the same size over this one. */
    public void copyFrom(PoseBuffer other) {
        checkSameSize(other);
        // Equal bone counts mean equal array lengths, so the whole array copies.
        System.arraycopy(other.values, 0, values, 0, values.length);
    }

    /**
     * Lerps every bone of this pose toward {@code target} by {@code weight} (0 = unchanged, 1 = copy),
     * per component.
     */
    public void blendToward(PoseBuffer target, float weight) {
        checkSameSize(target);
        for (int i = 0; i < values.length; i++) {
            // Weight is not clamped: value 0, target 2 and weight 0.25 give 0.5, while a weight
            // above 1 overshoots.
            values[i] += (target.values[i] - values[i]) * weight;
        }
    }

    /** {@link #blendToward} for a single bone. */
    public void blendBoneToward(int bone, PoseBuffer target, float weight) {
        // The whole-pose size check keeps the bone's base offset the same in both arrays.
        checkSameSize(target);
        int base = bone * STRIDE;
        for (int i = base; i < base + STRIDE; i++) {
            values[i] += (target.values[i] - values[i]) * weight;
        }
    }

    private void checkSameSize(PoseBuffer other) {
        if (other.boneCount != boneCount) {
            throw new IllegalArgumentException("Pose sizes differ: " + boneCount + " vs " + other.boneCount);
        }
    }

    private static int offset(ChannelType channel) {
        // There is no default, so a new ChannelType constant will not compile here until it has an
        // offset.
        return switch (channel) {
            case ROTATION -> ROTATION_AT;
            case POSITION -> POSITION_AT;
            case SCALE -> SCALE_AT;
        };
    }
}

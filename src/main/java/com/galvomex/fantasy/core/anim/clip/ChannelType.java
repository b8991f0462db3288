package com.galvomex.fantasy.core.anim.clip;

import com.galvomex.fantasy.core.math.Vec3;

/**
 * Which transform channel a keyframe drives.
 *
 * <p>Each type carries its neutral ("identity") value, which stands in for a keyframe
 * component that cannot be evaluated.
 * <p>Rotation is converted to radians and position has its Y axis flipped. Scale has no
 * convention to convert.
 */
public enum ChannelType {
    /**
     * Bedrock Euler degrees about X, Y, Z
     */
    ROTATION("rotation", 0.0D),
    /**
     * Bedrock offset along X, Y, Z
     */
    POSITION("position", 0.0D),
    /**
     * Identity is full size
     */
    SCALE("scale", 1.0D);

    private final String key;
    /**
     * Identity is given in Bedrock terms and still goes through toJava; 0 and 1 come out
     * unchanged, apart from the sign of a zero.
     */
    private final double identity;

    ChannelType(String key, double identity) {
        this.key = key;
        this.identity = identity;
    }

    /**
     * @return the JSON key holding this channel's keyframes
     */
    public String key() {
        return key;
    }

    /**
     * @return the neutral value of this channel
     */
    public double identity() {
        return identity;
    }

    /**
     * Convert one raw Bedrock value into Java Edition conventions.
     *
     * @param bedrock keyframe exactly as written in the JSON
     *
     * @return radians for rotation, Y flipped for position, and the value unchanged
     *                 for scale
     */
    public Vec3 toJava(Vec3 bedrock) {
        return switch (this) {
            // For example, 90 degrees becomes about 1.5708 radians.
            case ROTATION -> new Vec3(
                    Math.toRadians(bedrock.x()),
                    Math.toRadians(bedrock.y()),
                    Math.toRadians(bedrock.z()));
            // Only Y is negated. For example, (1, 4, 2) becomes (1, -4, 2).
            case POSITION -> new Vec3(
                    bedrock.x(),
                    -bedrock.y(),
                    bedrock.z());
            // The same instance is returned and not copied.
            case SCALE -> bedrock;
        };
    }
}

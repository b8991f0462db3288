package com.galvomex.fantasy.core.anim.clip;

import java.util.Objects;

/**
 * All keyframes that animate one bone, at most one {@link Channel} per channel type. Immutable.
 *
 * @param bone the animated bone's name, still case-sensitive here
 * @param path JSON path of the bone object, for error messages
 */
public record BoneTrack(String bone, String path, Channel rotation, Channel position, Channel scale) {
    public BoneTrack {
        Objects.requireNonNull(bone, "bone");
        Objects.requireNonNull(path, "path");
        // Any slot may be null, meaning not animated. A channel of the wrong type in a slot
        // throws.
        check(rotation, ChannelType.ROTATION);
        check(position, ChannelType.POSITION);
        check(scale, ChannelType.SCALE);
    }

    private static void check(Channel channel, ChannelType expected) {
        if (channel != null && channel.type() != expected) {
            throw new IllegalArgumentException("Expected a " + expected + " channel but got " + channel.type());
        }
    }

    /**
     * Get the track's channel for a channel type.
     *
     * @param type which channel to read
     *
     * @return the channel, or {@code null} when this bone does not animate that channel
     */
    public Channel channel(ChannelType type) {
        // The switch covers every ChannelType, so it needs no default.
        return switch (type) {
            case ROTATION -> rotation;
            case POSITION -> position;
            case SCALE -> scale;
        };
    }

    /**
     * Get the last keyframe time across all channels.
     *
     * @return seconds, or `0` when the track has no keyframes
     */
    public double lastTime() {
        // Starting from 0 makes a track with no channels report 0, and it keeps the result at 0 or
        // above.
        double last = 0.0D;
        for (ChannelType type : ChannelType.values()) {
            Channel channel = channel(type);
            if (channel != null) {
                last = Math.max(last, channel.lastTime());
            }
        }
        return last;
    }
}

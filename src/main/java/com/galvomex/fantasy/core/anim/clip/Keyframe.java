package com.galvomex.fantasy.core.anim.clip;

import com.galvomex.fantasy.core.math.Vec3;

import java.util.Objects;

/**
 * One authored key: where the pose is at a moment in the clip, under what easing it arrives there.
 *
 * <p>A key is normally a {@linkplain #of single value}. It is a {@linkplain #isSplit() split} key
 * when the value arriving at its time differs from the value taking over after it.
 *
 * @param time        seconds into the clip
 * @param pre         value held arriving <i>at</i> {@code time}
 * @param post        value taking over <i>after</i> it
 * @param interpolation how the sampler travels from the previous key's post value to {@link #pre}
 */
public record Keyframe(double time, Vec3 pre, Vec3 post, Interpolation interpolation) {
    public Keyframe {
        Objects.requireNonNull(pre, "pre");
        Objects.requireNonNull(post, "post");
        Objects.requireNonNull(interpolation, "interpolation");
        // Rejects NaN and infinities as well as negatives; zero is allowed.
        if (!Double.isFinite(time) || time < 0) {
            throw new IllegalArgumentException("Keyframe time must be finite and >= 0 but was " + time);
        }
    }

    /** A key holding one value — the normal case. */
    public static Keyframe of(double time, Vec3 value, Interpolation interpolation) {
        // Pre and post are the same reference, so isSplit is false.
        return new Keyframe(time, value, value, interpolation);
    }

    /** True when the key jumps — its arriving and departing values differ. */
    public boolean isSplit() {
        // Compares by equals, not identity.
        return !pre.equals(post);
    }
}

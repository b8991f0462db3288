package com.galvomex.fantasy.core.anim.clip;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One clip inside an animation file.
 *
 * @param name   clip name as written in the file
 * @param source for error messages
 * @param path   JSON path of this animation object
 * @param loop   what should happen when the clip reaches its end
 * @param length clip length in seconds
 * @param tracks keyframe tracks, one per animated bone
 */
public record AnimationClip(
        String name,
        String source,
        String path,
        LoopMode loop,
        double length,
        List<BoneTrack> tracks
) {
    /**
     * Null name, source, path or loop throws at construction, so later code never checks them.
     */
    public AnimationClip {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(loop, "loop");
        // A NaN length fails isFinite and is rejected too. Zero is allowed, so localTime must cope
        // with a zero length.
        if (!Double.isFinite(length) || length < 0.0D) {
            throw new IllegalArgumentException("Clip length must be finite and >= 0 but was " + length);
        }
        // The list is copied and unmodifiable. A null list or a null element throws
        // NullPointerException.
        tracks = List.copyOf(tracks);
    }

    /**
     * Find the track for a bone by name.
     */
    public Optional<BoneTrack> track(String bone) {
        // Matching is exact and case-sensitive. With two tracks for the same bone, the first one
        // in file order wins.
        return tracks.stream().filter(track -> track.bone().equals(bone)).findFirst();
    }

    /**
     * Check whether a {@link LoopMode#ONCE} clip has finished at the given time.
     *
     * @param time playhead in seconds
     *
     * @return {@code true} for a one shot clip that is past its length
     */
    public boolean isFinished(double time) {
        // The test is strictly greater, so at exactly time == length the clip still counts as
        // running.
        return loop == LoopMode.ONCE && time > length;
    }

    /**
     * Wrap a playhead position into the clip's own time range according to its loop mode.
     *
     * <p>Non looping clips are clamped to the last frame. For a {@link LoopMode#LOOP} clip a
     * zero length clip pins to its pose at time 0 instead of dividing by zero.
     *
     * @param time playhead in seconds
     *
     * @return local time in seconds, `[0, length]`
     */
    public double localTime(double time) {
        // Negative times clamp to 0 for every loop mode.
        if (time <= 0.0D) {
            return 0.0D;
        }
        return switch (loop) {
            // The result lies in [0, length). For example, length 2 at time 5 gives 1, and at time
            // 2 it wraps back to 0.
            case LOOP -> length > 0.0D ? time % length : 0.0D;
            case HOLD_ON_LAST_FRAME, ONCE -> Math.min(time, length);
        };
    }
}

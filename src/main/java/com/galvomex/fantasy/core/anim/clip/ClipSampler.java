package com.galvomex.fantasy.core.anim.clip;

/**
 * Samples a {@link BoundClip} into a {@link PoseBuffer}.
 *
 * <p>The sampler only writes the channels the clip has; the caller decides what the buffer holds
 * beforehand.
 */
public final class ClipSampler {
    private ClipSampler() {}

    /**
     * Writes the clip's pose at {@code time} into {@code out}, on top of whatever is already there.
     *
     * @return false if the clip has finished at {@code time}; true otherwise
     */
    public static boolean sample(BoundClip clip, double time, PoseBuffer out) {
        // The clip's bone indices address this buffer directly, so a pose of another size would
        // write the wrong bones or run past the array.
        if (out.boneCount() != clip.boneCount()) {
            throw new IllegalArgumentException("Pose has " + out.boneCount()
                    + " bones but clip '" + clip.name() + "' was bound to a model with " + clip.boneCount());
        }
        AnimationClip definition = clip.clip();
        // A finished clip writes nothing and leaves out exactly as the caller prepared it.
        if (definition.isFinished(time)) {
            return false;
        }
        double local = definition.localTime(time);

        for (int track = 0; track < clip.trackCount(); track++) {
            int bone = clip.bone(track);

            Channel rotation = clip.rotation(track);
            // Channels a track lacks are skipped, so those parts of the bone keep whatever out
            // already held.
            if (rotation != null) {
                rotation.sampleInto(local, out, bone);
            }

            Channel position = clip.position(track);
            if (position != null) {
                position.sampleInto(local, out, bone);
            }

            Channel scale = clip.scale(track);
            if (scale != null) {
                scale.sampleInto(local, out, bone);
            }
        }
        return true;
    }
}

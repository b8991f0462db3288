package com.galvomex.fantasy.core.anim.clip;

import com.galvomex.fantasy.core.anim.Problem;
import com.galvomex.fantasy.core.anim.Problems;
import com.galvomex.fantasy.core.anim.bake.BakedBone;
import com.galvomex.fantasy.core.anim.bake.BakedModel;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link AnimationClip} whose bone names have been resolved against one bone layout.
 *
 * <p>Binding resolves the name lookups up front and freezes the clip's channels into
 * flat arrays, so sampling is a few array reads per animated bone and never touches a
 * string. A bound clip belongs to one bone layout.
 */
public final class BoundClip {

    private final AnimationClip clip;
    private final int boneCount;
    /**
     * These four arrays run in parallel. Entry i of each belongs to track i of the clip.
     */
    private final int[] bones;
    private final Channel[] rotation;
    private final Channel[] position;
    private final Channel[] scale;

    private BoundClip(AnimationClip clip, BakedModel model) {
        this.clip = clip;
        // The layout's bone count is kept so callers can match pose buffers to this binding.
        this.boneCount = model.boneCount();
        int count = clip.tracks().size();
        this.bones = new int[count];
        this.rotation = new Channel[count];
        this.position = new Channel[count];
        this.scale = new Channel[count];
        for (int i = 0; i < count; i++) {
            BoneTrack track = clip.tracks().get(i);
            // bind checks every bone first, and the constructor is private, so this index is never
            // negative.
            this.bones[i] = model.boneIndex(track.bone());
            this.rotation[i] = track.rotation();
            this.position[i] = track.position();
            this.scale[i] = track.scale();
        }
    }

    /**
     * Resolve bone names against a layout, failing loudly when a clip and its model disagree.
     *
     * <p>A mismatched bone name would otherwise simply never move, which looks like an
     * animation bug rather than a configuration bug. Here it is an error naming the bone
     * and the case that was probably intended.
     *
     * @param clip  one clip of the mount's animation files
     * @param model the merged, baked model that plays it
     *
     * @return the resolved clip, ready to sample
     */
    public static BoundClip bind(AnimationClip clip, BakedModel model) {
        // Checking comes before construction, so a BoundClip with an unresolved bone never exists.
        Problems.throwIfErrors(check(clip, model));
        return new BoundClip(clip, model);
    }

    /**
     * The problems binding would raise, without failing.
     *
     * @return this clip's problems against the model, empty when it binds cleanly
     */
    public static List<Problem> check(AnimationClip clip, BakedModel model) {
        // Every bad track is reported, not only the first.
        List<Problem> problems = new ArrayList<>();
        for (BoneTrack track : clip.tracks()) {
            int index = model.boneIndex(track.bone());
            String message = null;
            if (index < 0) {
                message = "animation '" + clip.name() + "' animates bone '" + track.bone()
                        + "', which is not in model '" + model.identifier() + "'" + caseHint(track.bone(), model);
            } else if (model.bones().get(index).synthetic()) {
                message = "animation '" + clip.name() + "' animates '" + track.bone()
                        + "', a part generated for rotated cubes; animate its parent bone instead";
            }
            if (message != null) {
                problems.add(new Problem(Problem.Severity.ERROR, clip.source(), track.path(), message));
            }
        }
        return problems;
    }

    /**
     * Suggest the bone the author probably meant, for the most common miss.
     */
    private static String caseHint(String bone, BakedModel model) {
        // The first case-insensitive match in model order is suggested. The empty string leaves
        // the message unchanged.
        for (BakedBone candidate : model.bones()) {
            if (candidate.name().equalsIgnoreCase(bone)) {
                return " (did you mean '" + candidate.name() + "'? bone names are case-sensitive)";
            }
        }
        return "";
    }

    public AnimationClip clip() {
        return clip;
    }

    /**
     * @return the clip name, for error messages
     */
    public String name() {
        return clip.name();
    }

    /**
     * @return the bone count of the layout this clip is bound to
     */
    public int boneCount() {
        return boneCount;
    }

    /**
     * Track indices run from 0 to trackCount() - 1 and index the arrays above.
     */
    int trackCount()  {
        return bones.length;
    }

    int bone(int track) {
        return bones[track];
    }

    Channel rotation(int track) {
        return rotation[track];
    }

    Channel position(int track) {
        return position[track];
    }

    Channel scale(int track) {
        return scale[track];
    }
}

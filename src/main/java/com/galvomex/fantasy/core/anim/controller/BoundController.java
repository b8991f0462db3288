/*
 * Turns a controller spec into index-based lookups for one model, so the runtime state can use
 * clip and bone indices instead of names. bind walks the base entries and then the overlay
 * entries, binding each named clip through a per-name cache and resolving each overlay bone name
 * to its index in the model. Problems from every entry are gathered into one list and passed to
 * Problems.throwIfErrors before anything is built. The resulting arrays follow the order of the
 * spec's lists, and ControllerState reads them through the package-private accessors.
 */
package com.galvomex.fantasy.core.anim.controller;

import com.galvomex.fantasy.core.anim.JsonPaths;
import com.galvomex.fantasy.core.anim.Problem;
import com.galvomex.fantasy.core.anim.Problems;
import com.galvomex.fantasy.core.anim.bake.BakedModel;
import com.galvomex.fantasy.core.anim.clip.AnimationClip;
import com.galvomex.fantasy.core.anim.clip.BoundClip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A {@link ControllerSpec} bound to one {@link BakedModel}: every clip it names is bound and overlay
 * bone names are resolved to bone indices, so {@link ControllerState} works in indices, not names.
 *
 * <p>All problems are gathered and thrown at once, pointed at the path of the entry that caused
 * them.
 */
public final class BoundController {
    private final ControllerSpec spec;
    private final BakedModel model;
    private final BoundClip[] baseClips;
    private final BoundClip[] overlayClips;
    /**
     * Row i holds overlay i's bone indices, in the same order as that entry's bones list.
     */
    private final int[][] overlayBones;

    private BoundController(
            ControllerSpec spec, BakedModel model, BoundClip[] baseClips, BoundClip[] overlayClips, int[][] overlayBones) {
        this.spec = spec;
        this.model = model;
        this.baseClips = baseClips;
        this.overlayClips = overlayClips;
        this.overlayBones = overlayBones;
    }

    /**
     * @param clips clip name to loaded {@link AnimationClip}
     */
    public static BoundController bind(
            ControllerSpec spec, BakedModel model, Map<String, AnimationClip> clips) {
        List<Problem> problems = new ArrayList<>();
        // A clip bound for one entry is reused by every entry that names it.
        Map<String, BoundClip> bound = new HashMap<>();

        // Slot i matches spec.base() index i, which is the index selectBase returns at runtime.
        BoundClip[] baseClips = new BoundClip[spec.base().size()];
        for (int i = 0; i < baseClips.length; i++) {
            BaseEntry entry = spec.base().get(i);
            baseClips[i] = clip(spec, entry.path(), entry.clip(), model, clips, bound, problems);
        }

        BoundClip[] overlayClips = new BoundClip[spec.overlays().size()];
        int[][] overlayBones = new int[overlayClips.length][];
        for (int i = 0; i < overlayClips.length; i++) {
            OverlayEntry entry = spec.overlays().get(i);
            overlayClips[i] = clip(spec, entry.path(), entry.clip(), model, clips, bound, problems);

            overlayBones[i] = new int[entry.bones().size()];
            for (int b = 0; b < entry.bones().size(); b++) {
                String bone = entry.bones().get(b);
                // A negative index means the name did not resolve; the loop keeps going so every
                // missing bone is reported in the same pass.
                overlayBones[i][b] = model.boneIndex(bone);
                if (overlayBones[i][b] < 0) {
                    problems.add(new Problem(Problem.Severity.ERROR, spec.source(),
                            JsonPaths.index(entry.path() + ".bones", b),
                            "overlay bone '" + bone + "' is not in model '" + model.identifier() + "'"));
                }
            }
        }

        // Nothing is built until every entry has been checked, so all errors are reported
        // together.
        Problems.throwIfErrors(problems);
        return new BoundController(spec, model, baseClips, overlayClips, overlayBones);
    }

    private static BoundClip clip(
            ControllerSpec spec, String entryPath, String name, BakedModel model,
            Map<String, AnimationClip> clips, Map<String, BoundClip> bound, List<Problem> problems) {
        // Failures are cached as null as well, so a bad clip named by several entries is reported
        // only once. For example, two entries naming an unknown "walk" give one problem, pointed
        // at the first entry's path.
        if (bound.containsKey(name)) {
            return bound.get(name);
        }
        AnimationClip clip = clips.get(name);
        if (clip == null) {
            problems.add(new Problem(Problem.Severity.ERROR, spec.source(),
                    entryPath + ".clip",
                    "unknown clip '" + name + "' (available: " + String.join(", ", new TreeSet<>(clips.keySet())) + ")"));
            bound.put(name, null);
            return null;
        }
        List<Problem> clipProblems = BoundClip.check(clip, model);
        problems.addAll(clipProblems);

        // Binding happens only when the check returned no problems at all, of any severity.
        BoundClip result = clipProblems.isEmpty() ? BoundClip.bind(clip, model) : null;
        bound.put(name, result);
        return result;
    }

    public ControllerSpec spec() {
        return spec;
    }

    public BakedModel model() {
        return model;
    }

    public ControllerState newState() {
        return new ControllerState(this);
    }

    BoundClip baseClip(int entry) {
        return baseClips[entry];
    }

    int overlayCount() {
        return overlayClips.length;
    }

    BoundClip overlayClip(int overlay) {
        return overlayClips[overlay];
    }

    int[] overlayBones(int overlay) {
        return overlayBones[overlay];
    }
}

package com.galvomex.fantasy.core.anim.rig;

import com.galvomex.fantasy.core.anim.ParseResult;
import com.galvomex.fantasy.core.anim.Problem;
import com.galvomex.fantasy.core.anim.Problems;
import com.galvomex.fantasy.core.anim.bake.BakedModel;
import com.galvomex.fantasy.core.anim.bake.ModelBaker;
import com.galvomex.fantasy.core.anim.clip.AnimationFile;
import com.galvomex.fantasy.core.anim.clip.AnimationParser;
import com.galvomex.fantasy.core.anim.controller.BoundController;
import com.galvomex.fantasy.core.anim.controller.ControllerSpec;
import com.galvomex.fantasy.core.anim.geo.GeoFile;
import com.galvomex.fantasy.core.anim.geo.GeoParser;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One compiled, ready-to-animate mount rig.
 * Shared across every instance of the mount; each instance gets its own
 * {@link MountAnimator}.
 */
public final class MountRig {

    private final BakedModel model;
    private final BoundController controller;
    private final List<Problem> warnings;

    private MountRig(BakedModel model, BoundController controller, List<Problem> warnings) {
        this.model = model;
        this.controller = controller;
        // Copied so that later changes to the caller's list do not reach the shared rig.
        this.warnings = List.copyOf(warnings);
    }

    /**
     * Load a mount rig from its raw asset pieces; parse errors throw, warnings are kept.
     * The controller is read against {@link MountVariables#TYPES}.
     */
    public static MountRig load(String source, JsonElement geometry, JsonElement animations,
                                JsonObject controller, String controllerSource) {
        // Checked first because both parsers receive it.
        Objects.requireNonNull(source, "source");
        List<Problem> warnings = new ArrayList<>();
        ParseResult<GeoFile> geo = GeoParser.parse(geometry, source);
        // Errors abort the load before animations are parsed; warnings are gathered geometry
        // first, then animations.
        Problems.throwIfErrors(geo.problems());
        warnings.addAll(geo.warnings());
        ParseResult<AnimationFile> anims = AnimationParser.parse(animations, source);
        Problems.throwIfErrors(anims.problems());
        warnings.addAll(anims.warnings());
        // Baking runs only after both parses succeed, and binding runs last because it needs both
        // the baked model and the clips.
        var baked = ModelBaker.bake(geo.value().single());
        // Validated against TYPES, the same names that MountAnimInputs resolves at tick time.
        var spec = ControllerSpec.read(new JsonObjectReader(controller, controllerSource, ""), MountVariables.TYPES);
        var bound = BoundController.bind(spec, baked, anims.value().clips());
        return new MountRig(baked, bound, warnings);
    }

    public BakedModel model() { return model; }
    public BoundController controller() { return controller; }
    /** Non-fatal load warnings. */
    public List<Problem> warnings() { return warnings; }

    /** A fresh per-instance animator bound to this rig. */
    public MountAnimator newAnimator() { return new MountAnimator(this); }
}

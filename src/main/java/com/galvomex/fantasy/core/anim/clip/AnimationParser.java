/*
 * Parses one animation JSON document, given as text or as an already parsed tree, into an
 * AnimationFile of clips in file order, returned with the collected problems. Processing runs from
 * the file down through each clip, then each bone, then each channel, each keyframe and each
 * vector component. Malformed structure throws DefinitionException at once. Unsupported features,
 * and Molang strings inside keyframes, are recorded in a shared Problems list so parsing can
 * continue. A shared Context record carries clip, bone, channel and keyframe time down the call
 * chain, so a failing component can be reported precisely.
 */
package com.galvomex.fantasy.core.anim.clip;

import com.galvomex.fantasy.core.anim.FormatVersion;
import com.galvomex.fantasy.core.anim.JsonPaths;
import com.galvomex.fantasy.core.anim.ParseResult;
import com.galvomex.fantasy.core.anim.Problems;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.math.Vec3;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads a {@code .animation.json} into immutable {@link AnimationClip}s.
 *
 * <p>Coordinates are converted to Java Edition conventions as values are read, so
 * everything downstream only ever sees one convention:
 * <ul>
 *   <li>rotations are Euler angles in degrees and are converted to radians;</li>
 *   <li>positions keep their X and Z, and the Y axis flips.</li>
 * </ul>
 *
 * <p>Clips animate bones only. Clip level {@code sound_effects}, {@code particle_effects}
 * and {@code timeline} are accepted but ignored, because sounds and particles come from
 * the mount definition. Molang expressions in keyframes are reported as errors rather
 * than evaluated.
 */
public final class AnimationParser {

    /**
     * Versions below this one are rejected outright, so for example "1.7.0" throws, while "1.8.0"
     * and anything newer parse.
     */
    private static final FormatVersion MIN_FORMAT = FormatVersion.of(1, 8, 0);

    /** Bedrock numeric literal: integer, decimal, or a leading dot, with optional exponent. */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /**
     * Indexed by the axis argument of component, which is 0 to 2 for array elements; -1 marks a
     * bare uniform number, and describe never looks that up here.
     */
    private static final String[] AXES = {"x", "y", "z"};

    /**
     * Holds only static methods, so no instances are created.
     */
    private AnimationParser() {
    }

    /**
     * Parse and validate one {@code .animation.json}.
     *
     * @throws DefinitionException on malformed content or an out of date format
     */
    public static ParseResult<AnimationFile> parse(String json, String source) {
        // Turns the text into a tree first, so both overloads share the same validation below.
        return parse(JsonPaths.parse(json, source), source);
    }

    /**
     * Same as {@link #parse(String, String)} for content that is already a JSON tree.
     */
    public static ParseResult<AnimationFile> parse(JsonElement root, String source) {
        // Errors and warnings that do not stop parsing go here; structural faults throw instead.
        var problems = new Problems(source);
        var file = JsonObjectReader.root(root, source);

        String formatText = file.string("format_version");
        FormatVersion format = FormatVersion.parse(formatText, source, "format_version");
        // The version check runs before "animations" is read, so a file that is too old fails on
        // its version even if the rest is malformed.
        if (format.compareTo(MIN_FORMAT) < 0) {
            throw file.error("format_version",
                    "animation format " + formatText + " is too old; re-export from Blockbench (format 1.8.0 or newer)");
        }
        JsonObjectReader animations = file.object("animations");
        file.finish();

        // A LinkedHashMap keeps clips in the order the entries are iterated, which AnimationFile
        // preserves.
        Map<String, AnimationClip> clips = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : animations.raw().entrySet()) {
            String name = entry.getKey();
            // Each key read through raw() is also passed to ignore, the same pattern used for
            // every map walked in this class.
            animations.ignore(name);
            String path = JsonPaths.child(animations.path(), name);
            if (!entry.getValue().isJsonObject()) {
                throw new DefinitionException(source, path,
                        "expected a JSON object but got " + entry.getValue());
            }
            var animation = new JsonObjectReader(entry.getValue().getAsJsonObject(), source, path);
            clips.put(name, parseAnimation(name, animation, problems));
        }
        // An empty file is allowed and only warned about; it still yields an AnimationFile with no
        // clips.
        if (clips.isEmpty()) {
            problems.warning("animations", "the file contains no animations");
        }
        return new ParseResult<>(new AnimationFile(source, format, clips), problems.toList());
    }

    private static AnimationClip parseAnimation(String name, JsonObjectReader animation, Problems problems) {
        LoopMode loop = parseLoop(animation);
        // Null means no animation_length was written; a written value must lie between 0 and 3600
        // seconds.
        Double declaredLength = null;
        if (animation.has("animation_length")) {
            declaredLength = animation.number("animation_length", 0.0D, 0.0D, 3600.0D);
        }
        animation.ignore("animation_length");

        // Valid Bedrock concepts that change WHEN frames are shown or WHERE they sit in a
        // blend, all of which belong to the animation_controller in this engine.
        unsupported(animation, problems, name, "anim_time_update",
                "use 'speed_scale' in the mount's animation_controller instead");
        unsupported(animation, problems, name, "blend_weight",
                "the animation_controller blends clips");
        unsupported(animation, problems, name, "start_delay",
                "add the delay to the clip's keyframes instead");
        unsupported(animation, problems, name, "loop_delay",
                "add the delay to the clip's keyframes instead");
        ignored(animation, problems, name, "override_previous_animation",
                "the animation_controller decides how clips combine");
        // The mount's definitions already own sounds and particles.
        for (String effects : List.of("sound_effects", "particle_effects", "timeline")) {
            ignored(animation, problems, name, effects,
                    "sounds and particles come from the mount definition");
        }

        // A clip without "bones" gets an empty track list and, unless it declares a length, a
        // length of 0.
        List<BoneTrack> tracks = new ArrayList<>();
        if (animation.has("bones")) {
            JsonObjectReader bones = animation.object("bones");
            for (Map.Entry<String, JsonElement> entry : bones.raw().entrySet()) {
                String bone = entry.getKey();
                bones.ignore(bone);
                String path = JsonPaths.child(bones.path(), bone);
                if (!entry.getValue().isJsonObject()) {
                    throw new DefinitionException(bones.source(), path,
                            "expected a JSON object but got " + entry.getValue());
                }
                var reader = new JsonObjectReader(entry.getValue().getAsJsonObject(), bones.source(), path);
                tracks.add(parseTrack(name, bone, reader, problems));
            }
        }
        animation.ignore("bones");
        animation.finish();

        // Length is the latest keyframe time over all tracks unless a declared length overrides
        // it. For example, tracks ending at 1.2 and 2.0 give 2.0, but animation_length 1.5 gives
        // 1.5, even though it is shorter than the keyframes.
        double length = 0.0D;
        for (BoneTrack track : tracks) {
            length = Math.max(length, track.lastTime());
        }
        if (declaredLength != null) {
            length = declaredLength;
        }
        return new AnimationClip(name, animation.source(), animation.path(), loop, length, tracks);
    }

    private static LoopMode parseLoop(JsonObjectReader animation) {
        // Key handling is done before any return or throw, so every branch below has already dealt
        // with "loop".
        JsonElement loop = animation.raw().get("loop");
        animation.ignore("loop");
        // An absent or null loop means the clip plays once.
        if (loop == null || loop.isJsonNull()) {
            return LoopMode.ONCE;
        }
        if (loop instanceof JsonPrimitive primitive) {
            if (primitive.isBoolean()) {
                // true maps to LOOP and false to ONCE.
                return primitive.getAsBoolean() ? LoopMode.LOOP : LoopMode.ONCE;
            }
            if (primitive.isString() && primitive.getAsString().equals("hold_on_last_frame")) {
                return LoopMode.HOLD_ON_LAST_FRAME;
            }
        }
        // Any other value throws, including the string "true" or a number.
        throw animation.error("loop", "expected true, false or \"hold_on_last_frame\" but got " + loop);
    }

    /** A Bedrock feature that would change the clip's output, so it must be an error. */
    private static void unsupported(
            JsonObjectReader animation, Problems problems, String name, String key, String advice) {
        // Recorded as an error, so the ParseResult carries it while this clip is still built
        // without the feature.
        if (animation.has(key)) {
            problems.error(animation.childPath(key),
                    "animation '" + name + "': '" + key + "' is not supported; " + advice);
        }
        animation.ignore(key);
    }

    /** A Bedrock feature this engine simply does not use, so a warning suffices. */
    private static void ignored(
            JsonObjectReader animation, Problems problems, String name, String key, String reason) {
        // Same as unsupported, except a warning is recorded instead of an error.
        if (animation.has(key)) {
            problems.warning(animation.childPath(key),
                    "animation '" + name + "': '" + key + "' is ignored; " + reason);
        }
        animation.ignore(key);
    }

    /**
     * All three channels may be null, which gives a track with no keyframes and a lastTime of 0.
     */
    private static BoneTrack parseTrack(String clip, String bone, JsonObjectReader reader, Problems problems) {
        Channel rotation = parseChannel(clip, bone, reader, ChannelType.ROTATION, problems);
        Channel position = parseChannel(clip, bone, reader, ChannelType.POSITION, problems);
        Channel scale = parseChannel(clip, bone, reader, ChannelType.SCALE, problems);
        // Reported rather than thrown, so the rest of the bone is still checked.
        if (reader.has("relative_to")) {
            problems.error(reader.childPath("relative_to"),
                    "animation '" + clip + "', bone '" + bone + "': 'relative_to' is not supported; "
                            + "animate the bone relative to its parent");
        }
        reader.ignore("relative_to");
        reader.finish();
        return new BoneTrack(bone, reader.path(), rotation, position, scale);
    }

    private static Channel parseChannel(
            String clip, String bone, JsonObjectReader reader, ChannelType type, Problems problems) {
        String key = type.key();
        JsonElement element = reader.raw().get(key);
        // Null is returned for an absent or JSON null channel, and BoneTrack accepts null as "not
        // animated".
        reader.ignore(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        String path = reader.childPath(key);

        var context = new Context(reader.source(), problems, clip, bone, type);
        List<Keyframe> keyframes = new ArrayList<>();
        // The order matters: an object holding pre, post or lerp_mode is a single keyframe, any
        // other object is a time map, and anything else is a bare value.
        if (element.isJsonObject() && isKeyframeObject(element.getAsJsonObject())) {
            // A single keyframe object: the whole channel is one keyframe at time 0.
            keyframes.add(keyframe(0.0D, "0", element, path, context));
        } else if (element.isJsonObject()) {
            Map<Double, String> seen = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                String timeText = entry.getKey();
                String keyframePath = JsonPaths.child(path, timeText);
                double time = parseTime(timeText, reader.source(), keyframePath);
                // Different spellings of the same time collide here. For example "0.5", ".5" and
                // "0.50" all parse to 0.5, so the second one found throws with both spellings in
                // the message.
                String previous = seen.put(time, timeText);
                if (previous != null) {
                    throw new DefinitionException(reader.source(), keyframePath,
                            "two keyframes at " + time + " s (\"" + previous + "\" and \"" + timeText + "\")");
                }
                keyframes.add(keyframe(time, timeText, entry.getValue(), keyframePath, context));
            }
        } else {
            // A bare vector or number is accepted as a one keyframe channel at time 0.
            keyframes.add(Keyframe.of(0.0D, value(element, path, context.at("0")), Interpolation.LINEAR));
        }
        // Only an empty time map such as {} reaches this point; the channel is dropped with an
        // error instead of failing the whole file.
        if (keyframes.isEmpty()) {
            problems.error(path, "animation '" + clip + "', bone '" + bone + "': " + key + " has no keyframes");
            return null;
        }
        return new Channel(type, keyframes);
    }

    /**
     * A channel object is either a keyframe of its own ({@code pre}/{@code post}) or a map
     * from time to keyframe. Telling them apart by these keys works because in a map every
     * key is a time.
     */
    private static boolean isKeyframeObject(JsonObject object) {
        // An object whose only key is lerp_mode also counts as a keyframe, and keyframe then
        // rejects it for lacking pre and post.
        return object.has("pre") || object.has("post") || object.has("lerp_mode");
    }

    /**
     * The NUMBER pattern admits only plain decimal literals, so strings that Double.parseDouble
     * would otherwise accept, such as "NaN", "Infinity" or "1d", are rejected.
     */
    private static double parseTime(String text, String source, String path) {
        if (NUMBER.matcher(text.trim()).matches()) {
            // Adding 0.0 turns -0.0 into 0.0, so "-0" passes as time 0 and collides with "0" in
            // the duplicate map instead of forming a separate Double key. A literal like "1e400"
            // parses to infinity and fails the finite check.
            double time = Double.parseDouble(text.trim()) + 0.0D;
            if (Double.isFinite(time) && time >= 0.0D) {
                return time;
            }
        }
        throw new DefinitionException(source, path,
                "keyframe times must be seconds >= 0 such as \"0.25\" but got \"" + text + "\"");
    }

    /**
     * A non-object value becomes a LINEAR keyframe whose pre and post are the same vector.
     */
    private static Keyframe keyframe(
            double time, String timeText, JsonElement element, String path, Context context) {
        Context at = context.at(timeText);
        if (!element.isJsonObject()) {
            return Keyframe.of(time, value(element, path, at), Interpolation.LINEAR);
        }
        var reader = new JsonObjectReader(element.getAsJsonObject(), context.source, path);
        JsonElement preElement = reader.raw().get("pre");
        JsonElement postElement = reader.raw().get("post");
        reader.ignore("pre");
        reader.ignore("post");
        // lerp_mode defaults to LINEAR when absent.
        Interpolation interpolation = reader.enumValue("lerp_mode", Interpolation.class, Interpolation.LINEAR);
        reader.finish();
        boolean hasPre = preElement != null && !preElement.isJsonNull();
        boolean hasPost = postElement != null && !postElement.isJsonNull();
        if (!hasPre && !hasPost) {
            throw new DefinitionException(context.source, path, "a keyframe object needs \"pre\" and/or \"post\"");
        }
        // One value is enough to describe the keyframe; the missing side copies the other.
        Vec3 pre = hasPre ? value(preElement, JsonPaths.child(path, "pre"), at) : null;
        Vec3 post = hasPost ? value(postElement, JsonPaths.child(path, "post"), at) : null;
        // With only post given, pre copies it, so the keyframe has no split; with both given and
        // different, it does.
        return new Keyframe(time, pre != null ? pre : post, post != null ? post : pre, interpolation);
    }

    /**
     * Every vector is converted to Java conventions here, as it is read. For example, rotation
     * [90, 0, 0] becomes (pi/2, 0, 0) and position [1, 2, 3] becomes (1, -2, 3).
     */
    private static Vec3 value(JsonElement element, String path, Context context) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            if (array.size() != 3) {
                throw new DefinitionException(context.source, path,
                        "expected [x, y, z] but got " + array);
            }
            Vec3 bedrock = new Vec3(
                    component(array.get(0), JsonPaths.index(path, 0), context, 0),
                    component(array.get(1), JsonPaths.index(path, 1), context, 1),
                    component(array.get(2), JsonPaths.index(path, 2), context, 2));
            return context.type.toJava(bedrock);
        }
        // Booleans are excluded here and fall through to the throw, while strings go on to
        // component as possible numbers.
        if (element.isJsonPrimitive() && !element.getAsJsonPrimitive().isBoolean()) {
            // A bare number is treated as a uniform vector, for example scale 0.5.
            double uniform = component(element, path, context, -1);
            // The uniform value is applied to all three axes before conversion, so a bare rotation
            // of 90 rotates all three axes by pi/2.
            return context.type.toJava(new Vec3(uniform, uniform, uniform));
        }
        throw new DefinitionException(context.source, path,
                "expected [x, y, z], a number or a keyframe object but got " + element);
    }

    /**
     * The axis argument is only used to name the component in the Molang message; -1 means a bare
     * uniform number.
     */
    private static double component(JsonElement element, String path, Context context, int axis) {
        if (element instanceof JsonPrimitive primitive) {
            if (primitive.isNumber()) {
                double value = primitive.getAsDouble();
                // A JSON number too large for a double, such as 1e400, arrives as infinity and is
                // rejected.
                if (!Double.isFinite(value)) {
                    throw new DefinitionException(context.source, path, "must be a finite number");
                }
                return value;
            }
            if (primitive.isString()) {
                String text = primitive.getAsString().trim();
                if (NUMBER.matcher(text).matches()) {
                    // Plain numbers may also be written as strings.
                    double value = Double.parseDouble(text);
                    if (!Double.isFinite(value)) {
                        throw new DefinitionException(context.source, path, "must be a finite number");
                    }
                    return value;
                }
                // A non-numeric string counts as Molang: an error is recorded and parsing
                // continues.
                context.problems.error(path,
                        "Molang expression \"" + primitive.getAsString() + "\" is not supported in keyframes ("
                                + context.describe(axis) + "); bake the motion into plain number keyframes");
                // The channel's identity value stands in and is passed through toJava like any
                // other component. It is 0 for rotation and position and 1 for scale, so the
                // result still parses.
                return context.type.identity();
            }
        }
        throw new DefinitionException(context.source, path,
                "expected a number but got " + element);
    }

    /**
     * What is currently being parsed, for a precise Molang error.
     */
    private record Context(
            String source,
            Problems problems,
            String clip,
            String bone,
            ChannelType type,
            String time
    ) {
        /**
         * Starts at time "0", which covers the bare value and single keyframe cases that have no
         * time key.
         */
        Context(String source, Problems problems, String clip, String bone, ChannelType type) {
            this(source, problems, clip, bone, type, "0");
        }

        /**
         * Returns a copy that differs only in the keyframe time, so one base context per channel
         * serves every keyframe.
         */
        Context at(String timeText)  {
            return new Context(source, problems, clip, bone, type, timeText);
        }

        /**
         * For example: "animation 'walk', bone 'leg', rotation keyframe at 0.25 s, y axis"; the
         * axis part is left out for a uniform number.
         */
        String describe(int axis) {
            return "animation '" + clip + "', bone '" + bone + "', " + type.key()
                    + " keyframe at " + time + " s"
                    + (axis >= 0 ? ", " + AXES[axis] + " axis" : "");
        }
    }
}

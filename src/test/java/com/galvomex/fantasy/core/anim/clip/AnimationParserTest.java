/*
 * Tests AnimationParser and Channel. It checks that clips are read into the engine's conventions:
 * radians, y flipped, clip length taken from the latest keyframe, and loop modes. It checks that
 * soft problems are collected as errors or warnings while structural faults throw
 * DefinitionException, and that channels sample by interpolation mode. parse wraps an animations
 * fragment in a 1.8.0 file named a.json, and fail returns the message of the exception that a
 * fragment must throw.
 */
package com.galvomex.fantasy.core.anim.clip;

import com.galvomex.fantasy.core.anim.ParseResult;
import com.galvomex.fantasy.core.json.DefinitionException;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AnimationParserTest {

    static ParseResult<AnimationFile> parse(String animations) {
        return AnimationParser.parse("{\"format_version\":\"1.8.0\",\"animations\":{" + animations + "}}", "a.json");
    }

    static String fail(String animations) {
        return assertThrows(DefinitionException.class, () -> parse(animations)).getMessage();
    }

    @Test
    void readsClipsInJavaConventions() {
        // walk loops, with rotation and position keys. pose holds on its last frame, has a 1 s
        // length and a position given as a single number. idle is empty.
        AnimationFile file = parse("\"walk\":{\"loop\":true,\"bones\":{\"leg\":{"
                + "\"rotation\":{\"0\":[0,0,0],\"1.5\":[90,0,0]},\"position\":{\"2\":{\"post\":[1,4,2]}}}}},"
                + "\"pose\":{\"loop\":\"hold_on_last_frame\",\"animation_length\":1,\"bones\":{\"head\":{\"position\":2}}},"
                + "\"idle\":{}").orThrow();
        AnimationClip walk = file.clips().get("walk");
        assertEquals(2.0, walk.length()); // the latest keyframe of any channel
        BoneTrack leg = walk.track("leg").orElseThrow();
        // 90° at 1.5 s reads back as π/2 radians on the x axis.
        assertEquals(Math.PI / 2, leg.rotation().sample(1.5, 0), 1e-12);
        assertEquals(-4, leg.position().sample(2, 1)); // y flips; a lone post serves as pre too
        AnimationClip pose = file.clips().get("pose");
        // A bare number stands for the whole vector, and on the y axis it reads back as -2.
        assertEquals(-2, pose.track("head").orElseThrow().position().sample(0, 1));
        // hold_on_last_frame clamps time 5 to the 1 s length, and the clip never reports finished.
        assertEquals(1.0, pose.localTime(5));
        assertFalse(pose.isFinished(5));
        // An empty clip that does not loop is already finished at 0.1 s.
        assertTrue(file.clips().get("idle").isFinished(0.1));
        // A file with format version 1.7.9 is refused outright.
        assertThrows(DefinitionException.class, () -> AnimationParser.parse(
                "{\"format_version\":\"1.7.9\",\"animations\":{}}", "a.json"));
    }

    @Test
    void collectsSoftProblemsAndThrowsOnStructure() {
        // blend_weight, the Molang component, the empty scale and relative_to each produce an
        // error, yet parsing still returns a value; one warning is also expected.
        ParseResult<AnimationFile> r = parse("\"a\":{\"blend_weight\":1,\"sound_effects\":{},\"bones\":{\"b\":{"
                + "\"rotation\":{\"0\":[\"math.sin(q.anim_time)\",0,0]},\"scale\":{},\"relative_to\":{}}}}");
        // Each message joins the file, the JSON path and the text, as toException would report it.
        assertEquals(List.of("a.json: animations.a.blend_weight: animation 'a': 'blend_weight' is not supported; the animation_controller blends clips",
                "a.json: animations.a.bones.b.rotation[\"0\"][0]: Molang expression \"math.sin(q.anim_time)\" is not supported in keyframes "
                        + "(animation 'a', bone 'b', rotation keyframe at 0 s, x axis); bake the motion into plain number keyframes",
                "a.json: animations.a.bones.b.scale: animation 'a', bone 'b': scale has no keyframes",
                "a.json: animations.a.bones.b.relative_to: animation 'a', bone 'b': 'relative_to' is not supported; animate the bone relative to its parent"),
                r.errors().stream().map(p -> p.toException().getMessage()).toList());
        assertEquals(1, r.warnings().size());
        // the Molang component stands in as the identity; the empty scale channel is dropped
        assertEquals(0, r.value().clips().get("a").track("b").orElseThrow().rotation().sample(0, 0));
        assertNull(r.value().clips().get("a").track("b").orElseThrow().scale());
        // Times are compared as numbers, so "0.5" and "0.50" collide, and the message names both
        // spellings.
        assertEquals("a.json: animations.a.bones.b.position[\"0.50\"]: two keyframes at 0.5 s (\"0.5\" and \"0.50\")",
                fail("\"a\":{\"bones\":{\"b\":{\"position\":{\"0.5\":[0,0,0],\"0.50\":[1,1,1]}}}}"));
        assertEquals("a.json: animations.a.bones.b.position[\"-1\"]: keyframe times must be seconds >= 0 such as \"0.25\" but got \"-1\"",
                fail("\"a\":{\"bones\":{\"b\":{\"position\":{\"-1\":[0,0,0]}}}}"));
        // A keyframe object holding only lerp_mode has neither value.
        assertEquals("a.json: animations.a.bones.b.position[\"0\"]: a keyframe object needs \"pre\" and/or \"post\"",
                fail("\"a\":{\"bones\":{\"b\":{\"position\":{\"0\":{\"lerp_mode\":\"step\"}}}}}"));
    }

    @Test
    void channelsInterpolateByModeAndHoldAtTheEnds() {
        // The keyframes are given out of order. Sampling at 2 between (1, 2) and (3, 4) still
        // gives 3, so the channel orders them by time.
        Channel linear = new Channel(ChannelType.SCALE, List.of(Keyframe.of(3, v(4), Interpolation.LINEAR),
                Keyframe.of(1, v(2), Interpolation.LINEAR)));
        assertEquals(3, linear.sample(2, 0), 1e-12);
        Channel step = new Channel(ChannelType.SCALE, List.of(Keyframe.of(0, v(1), Interpolation.STEP),
                Keyframe.of(1, v(5), Interpolation.CATMULLROM)));
        assertEquals(1, step.sample(0.9, 0)); // step on the start holds, whatever the end says
        // a split keyframe jumps from its pre to its post
        Channel split = new Channel(ChannelType.SCALE, List.of(Keyframe.of(0, v(0), Interpolation.LINEAR),
                new Keyframe(1, v(1), v(9), Interpolation.LINEAR), Keyframe.of(2, v(9), Interpolation.LINEAR)));
        // At the key time itself the post value 9 wins, not the pre value 1.
        assertEquals(9, split.sample(1, 0));
        // smooth segments pass through their keyframes
        Channel smooth = new Channel(ChannelType.SCALE, List.of(Keyframe.of(0, v(0), Interpolation.CATMULLROM),
                Keyframe.of(1, v(1), Interpolation.CATMULLROM), Keyframe.of(2, v(0), Interpolation.CATMULLROM)));
        assertEquals(1, smooth.sample(1, 0), 1e-12);
        // Two keyframes at the same time are rejected by the constructor.
        assertThrows(IllegalArgumentException.class, () -> new Channel(ChannelType.SCALE,
                List.of(Keyframe.of(1, v(1), Interpolation.LINEAR), Keyframe.of(1, v(2), Interpolation.LINEAR))));
    }

    /**
     * Builds a vector with d on every axis; the full class name is used because Vec3 is not
     * imported in this file.
     */
    static com.galvomex.fantasy.core.math.Vec3 v(double d) {
        return new com.galvomex.fantasy.core.math.Vec3(d, d, d);
    }
}

/*
 * Tests the animation controller that MountRig.load builds: ControllerSpec validation, binding
 * against the model and its clips, and how ControllerState behaves each tick on its base layer and
 * overlays. GEO has body and head bones, and ANIMS gives idle, walk, jump and nod clips.
 * CONTROLLER plays jump when flying, walk when moving at a speed-scaled rate, and idle otherwise,
 * and it overlays nod on the head while angry. Each test drives a fresh state by setting flags on
 * MountAnimInputs and calling tick, then reads fade weights, clip times and sampled poses. The
 * assertions depend on the exact tick count since the last change.
 */
package com.galvomex.fantasy.core.anim.controller;

import com.galvomex.fantasy.core.anim.rig.MountAnimInputs;
import com.galvomex.fantasy.core.anim.rig.MountRig;
import com.galvomex.fantasy.core.anim.rig.MountVariables;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ControllerTest {

    static final String GEO = "{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[{\"description\":{\"identifier\":\"geometry.m\","
            + "\"texture_width\":16,\"texture_height\":16},\"bones\":[{\"name\":\"body\",\"pivot\":[0,24,0]},"
            + "{\"name\":\"head\",\"parent\":\"body\",\"pivot\":[0,24,-4]}]}]}";
    static final String ANIMS = "{\"format_version\":\"1.8.0\",\"animations\":{"
            + "\"idle\":{\"loop\":true,\"animation_length\":1,\"bones\":{\"body\":{\"position\":[0,0,0]}}},"
            + "\"walk\":{\"loop\":true,\"animation_length\":0.5,\"bones\":{\"body\":{\"position\":[0,8,0]}}},"
            + "\"jump\":{\"loop\":true,\"bones\":{\"body\":{\"position\":[0,16,0]}}},"
            + "\"nod\":{\"animation_length\":0.1,\"bones\":{\"head\":{\"rotation\":[90,0,0]}}}}}";
    /**
     * Base entries are tried in order; the last one has no when and catches every case the earlier
     * ones miss.
     */
    static final String CONTROLLER = "{\"base\":[{\"when\":\"flying\",\"clip\":\"jump\",\"blend\":0},"
            + "{\"when\":\"moving\",\"clip\":\"walk\",\"speed_scale\":\"speed\"},{\"clip\":\"idle\"}],"
            + "\"overlays\":[{\"when\":\"angry\",\"clip\":\"nod\",\"bones\":[\"head\"],\"blend\":2}]}";

    static MountRig rig(String controller) {
        return MountRig.load("m", JsonParser.parseString(GEO), JsonParser.parseString(ANIMS),
                JsonParser.parseString(controller).getAsJsonObject(), "c.json");
    }

    static String fail(String controller) {
        // read checks the spec alone against MountVariables.TYPES, before any model or clip is
        // known.
        return assertThrows(DefinitionException.class, () -> ControllerSpec.read(
                JsonObjectReader.root(JsonParser.parseString(controller), "c.json"), MountVariables.TYPES)).getMessage();
    }

    @Test
    void specAndBindingRejectWhatCouldNeverPlay() {
        assertEquals("c.json: base[0]: only the last base entry may omit 'when'; the entries after it could never play",
                fail("{\"base\":[{\"clip\":\"a\"},{\"clip\":\"b\"}]}"));
        assertEquals("c.json: overlays[0].bones: lists 'head' twice",
                fail("{\"base\":[{\"clip\":\"a\"}],\"overlays\":[{\"when\":\"angry\",\"clip\":\"n\",\"bones\":[\"head\",\"head\"]}]}"));
        // speed is a number, so using it as a when condition fails at that field.
        assertTrue(fail("{\"base\":[{\"when\":\"speed\",\"clip\":\"a\"}]}").startsWith("c.json: base[0].when: "));
        // binding lists every fault at once
        String both = assertThrows(DefinitionException.class, () -> rig("{\"base\":[{\"clip\":\"run\"}],"
                + "\"overlays\":[{\"when\":\"angry\",\"clip\":\"nod\",\"bones\":[\"Head\"]}]}")).getMessage();
        assertTrue(both.contains("unknown clip 'run' (available: idle, jump, nod, walk)"), both);
        assertTrue(both.contains("overlay bone 'Head' is not in model 'geometry.m'"), both);
        // Given 25 and no expression, evaluate returns 10 without using its argument, here null.
        assertEquals(10, new SpeedScale(25, null).evaluate(null));
    }

    @Test
    void baseLayerCrossfadesCutsAndWraps() {
        MountRig rig = rig(CONTROLLER);
        ControllerState s = rig.controller().newState();
        MountAnimInputs in = new MountAnimInputs();
        // The first tick picks idle.
        s.tick(in);
        assertFalse(s.isFading()); // the first tick starts without a fade
        in.flag("moving", true).speed(2, 0);
        s.tick(in);
        // The changing tick counts as fade step 0, so with partial tick 0.5 the weight is 0.5 / 4
        // = 0.125 of the 4-tick blend.
        assertEquals(0.125f, s.baseFadeWeight(0.5f));
        // One 0.05 s tick, doubled.
        assertEquals(0.1, s.currentClipTime(1), 1e-12); // speed_scale 2
        for (int i = 0; i < 4; i++) s.tick(in);
        assertFalse(s.isFading()); // a blend of 4 ends on the fourth tick after the change
        // five ticks at 0.1 s a tick reach the 0.5 s loop's end; the next drops the whole period
        assertEquals(0.5, s.currentClipTime(1), 1e-9);
        s.tick(in);
        // 0.5 + 0.1 = 0.6, less the 0.5 period, is 0.1.
        assertEquals(0.1, s.currentClipTime(1), 1e-9);
        // a change mid-fade fades from a frozen pose, not a clip
        in.flag("moving", false);
        // Switching back to idle starts a fade.
        s.tick(in);
        in.flag("moving", true);
        // This change comes while that fade is still running.
        s.tick(in);
        assertTrue(s.isFading());
        assertNull(s.fadingFromClip());
        // blend 0 is a hard cut
        in.flag("flying", true);
        // flying wins over moving because its entry comes first.
        s.tick(in);
        assertEquals("jump", s.currentClip());
        assertFalse(s.isFading());
    }

    @Test
    void overlaysBlendInOnTheirBonesAndRestartOnlyAfterPlaying() {
        MountRig rig = rig(CONTROLLER);
        ControllerState s = rig.controller().newState();
        MountAnimInputs in = new MountAnimInputs().flag("angry", true);
        // Overlay 0 with partial tick 1: the first tick counts as step 0, so its blend of 2 gives
        // 1 / 2 = 0.5, and after the second tick the weight is full.
        s.tick(in);
        assertEquals(0.5f, s.overlayWeight(0, 1));
        s.tick(in);
        assertEquals(1f, s.overlayWeight(0, 1));
        // The buffer is sized to the model's bone count, and index 1 is head.
        var pose = new com.galvomex.fantasy.core.anim.clip.PoseBuffer(rig.model().boneCount());
        s.sample(1, pose);
        // nod's 90° x rotation reaches the head at full weight.
        assertEquals(Math.PI / 2, pose.rotX(1), 1e-6);
        // the one-shot clip has played out (0.1 s): it contributes nothing though still on
        s.tick(in);
        s.sample(1, pose);
        assertEquals(0, pose.rotX(1));
        // off for a tick and on again restarts it, level still above zero
        in.flag("angry", false);
        s.tick(in);
        in.flag("angry", true);
        s.tick(in);
        // After the restart, one 0.05 s tick has run, so the time starts again instead of
        // continuing from the finished clip.
        assertEquals(0.05, s.overlayClipTime(0, 1), 1e-12);
    }
}

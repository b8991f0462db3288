/*
 * Tests MountRig loading and the helpers around it: MountAnimInputs clamping and neutral defaults,
 * which warnings a rig keeps and which errors make loading fail, and SeatAnchor. SeatAnchor picks
 * a bone for a seat and turns a sampled pose into seat motion relative to rest. rig builds a model
 * from a bones fragment plus extra description fields, with one idle clip whose timeline only
 * warns and a controller that only plays idle. BONES gives a body and a head 8 units in front of
 * it that carries a seat_back locator. seat builds a passenger seat with an optional bone name.
 */
package com.galvomex.fantasy.core.anim.rig;

import com.galvomex.fantasy.core.anim.bake.BakedModel;
import com.galvomex.fantasy.core.anim.clip.ChannelType;
import com.galvomex.fantasy.core.anim.clip.PoseBuffer;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.math.Vec3;
import com.galvomex.fantasy.core.seat.Seat;
import com.galvomex.fantasy.core.seat.SeatMotion;
import com.galvomex.fantasy.core.seat.SeatRole;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class RigTest {

    static MountRig rig(String bones, String extra) {
        return MountRig.load("m", JsonParser.parseString("{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[{\"description\":"
                        + "{\"identifier\":\"geometry.m\",\"texture_width\":16,\"texture_height\":16" + extra + "},\"bones\":[" + bones + "]}]}"),
                JsonParser.parseString("{\"format_version\":\"1.8.0\",\"animations\":{\"idle\":{\"timeline\":{}}}}"),
                JsonParser.parseString("{\"base\":[{\"clip\":\"idle\"}]}").getAsJsonObject(), "c.json");
    }

    static final String BONES = "{\"name\":\"body\",\"pivot\":[0,24,0]},{\"name\":\"head\",\"parent\":\"body\",\"pivot\":[0,24,-8],"
            + "\"locators\":{\"seat_back\":[0,28,-8]}}";

    static Seat seat(String id, String bone) {
        return new Seat(id, new Vec3(0, 1.5, 0), SeatRole.PASSENGER, 180, Optional.empty(), Optional.ofNullable(bone),
                Optional.empty(), Vec3.ZERO, true);
    }

    @Test
    void inputsClampAndReadUnknownsAsNeutral() {
        // sinceSwim 75 is clamped to 60, and a negative wild time reads as 0.
        MountAnimInputs in = new MountAnimInputs().sinceSwim(75).wild("graze", 2, -0.5).flag("tame", true);
        assertEquals(60, in.number("since_swim"));
        assertEquals(0, in.number("wild_time"));
        assertTrue(in.wildActive("graze"));
        // Setting a wild behaviour adds wild to the flags.
        assertEquals(Set.of("tame", "wild"), in.snapshot().get("flags"));
        // A null behaviour clears the wild state.
        in.wild(null, 5, 9);
        assertFalse(in.wildActive("graze"));
        // speed is a number input, so setting it as a flag is refused.
        assertThrows(IllegalArgumentException.class, () -> in.flag("speed", true));
    }

    @Test
    void rigKeepsWarningsAndFailsOnErrors() {
        // visible bounds are accepted silently; the clip's timeline only warns
        MountRig rig = rig(BONES, ",\"visible_bounds_width\":2");
        assertEquals(List.of("animations.idle.timeline"), rig.warnings().stream().map(p -> p.path()).toList());
        // reset adds a second warning on top of the timeline warning.
        assertTrue(rig(BONES.replace("{\"name\":\"body\"", "{\"name\":\"body\",\"reset\":true"), "").warnings().size() == 2);
        // binding is an error, so load throws instead of keeping the rig.
        assertThrows(DefinitionException.class, () -> rig(BONES + ",{\"name\":\"x\",\"binding\":\"q\"}", ""));
    }

    @Test
    void seatsAnchorByBoneThenLocatorThenBody() {
        BakedModel model = rig(BONES, "").model();
        // A seat that names an existing bone anchors on that bone.
        assertEquals("head", SeatAnchor.of(model, seat("front", "head"), 1).orElseThrow().boneName());
        // No bone is named tail, so seat back falls to the seat_back locator, which sits on head.
        assertEquals("head", SeatAnchor.of(model, seat("back", "tail"), 1).orElseThrow().boneName());
        // side has neither a matching bone nor a matching locator, so it anchors on body.
        assertEquals("body", SeatAnchor.of(model, seat("side", "tail"), 1).orElseThrow().boneName());
        // A model with only a root bone offers no body to fall back to, and no anchor results.
        assertTrue(SeatAnchor.of(rig("{\"name\":\"root\"}", "").model(), seat("side", null), 1).isEmpty());
    }

    @Test
    void seatMotionIsTheAnchorsDeltaFromRest() {
        BakedModel model = rig(BONES, "").model();
        // This anchor uses visual scale 2, which shows up in the offsets below.
        SeatAnchor body = SeatAnchor.of(model, seat("side", null), 2).orElseThrow();
        PoseBuffer pose = new PoseBuffer(model.boneCount());
        // A buffer of 5 bones, unlike the model's 2, yields NONE.
        assertEquals(SeatMotion.NONE, body.sample(new PoseBuffer(5)));
        SeatMotion rest = body.sample(pose);
        assertEquals(0, rest.offset().length(), 1e-9);
        assertEquals(0, rest.rotation().angle(), 1e-6);
        // a body move of (16, 8, 0) baked units: y and z flip, scaled by visual scale / 16
        pose.set(0, ChannelType.POSITION, 16, 8, 0);
        SeatMotion moved = body.sample(pose);
        // 16 × 2 / 16 = 2 on x.
        assertEquals(2, moved.offset().x(), 1e-6);
        // 8 flips to -8, and -8 × 2 / 16 = -1.
        assertEquals(-1, moved.offset().y(), 1e-6);
        // the head seat swings with a body turn
        SeatAnchor head = SeatAnchor.of(model, seat("back", null), 1).orElseThrow();
        pose.reset();
        pose.set(0, ChannelType.ROTATION, 0, (float) (Math.PI / 2), 0);
        SeatMotion turned = head.sample(pose);
        assertEquals(Math.PI / 2, turned.rotation().angle(), 1e-6);
        // The locator is 8 units, or 0.5 blocks, forward of body's pivot. A quarter turn shifts it
        // 0.5 along z and 0.5 along x, so the horizontal change is √2 × 0.5.
        assertEquals(Math.sqrt(2) * 0.5, turned.offset().withY(0).length(), 1e-6);
    }
}

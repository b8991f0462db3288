/*
 * Checks how ModelBaker turns parsed geometry into a BakedModel. It covers bone order, pivots made
 * relative to the parent with y flipped, rotations converted from degrees to radians, cube
 * offsets, synthetic bones for rotated cubes, and where locators land in entity space. bake wraps
 * a bones fragment in a fixed 64×64 geometry document, parses it with GeoParser and bakes the
 * first model, so each test writes only bone JSON.
 */
package com.galvomex.fantasy.core.anim.bake;

import com.galvomex.fantasy.core.anim.geo.GeoParser;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.math.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ModelBakerTest {

    static BakedModel bake(String bones) {
        return ModelBaker.bake(GeoParser.parse("{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[{\"description\":"
                + "{\"identifier\":\"geometry.m\",\"texture_width\":64,\"texture_height\":64},\"bones\":[" + bones + "]}]}",
                "g.json").value().models().get(0));
    }

    /**
     * CUBE is left unclosed so callers can append more cube fields before the closing brace.
     */
    static final String CUBE = "{\"origin\":[1,18,-2],\"size\":[2,4,2]";

    @Test
    void bonesComeParentFirstWithRelativePivots() {
        // leg is listed before its parent, so the body-first order expected below shows that
        // parents are sorted ahead of children.
        BakedModel m = bake("{\"name\":\"leg\",\"parent\":\"body\",\"pivot\":[2,20,-1],\"cubes\":[" + CUBE + "}]},"
                + "{\"name\":\"body\",\"pivot\":[0,24,0],\"rotation\":[0,90,0]}");
        assertEquals(List.of("body", "leg"), m.bones().stream().map(BakedBone::name).toList());
        BakedBone leg = m.bones().get(1);
        // parent is an index into bones, and 0 is body.
        assertEquals(0, leg.parent());
        // pivot relative to the parent, y pointing down
        assertEquals(List.of(2f, 4f, -1f), List.of(leg.x(), leg.y(), leg.z()));
        assertEquals((float) Math.toRadians(90), m.bones().get(0).yRot());
        // the cube sits relative to its bone's pivot, its top edge measured downward
        BakedCube c = leg.cubes().get(0);
        // The origin (1, 18, -2) minus the leg pivot (2, 20, -1) gives -1 on x and z. The top at
        // 18 + 4 = 22 is 2 above the pivot's 20, so y is -2.
        assertEquals(List.of(-1f, -2f, -1f), List.of(c.x(), c.y(), c.z()));
        // toEntitySpace and toModelSpace undo each other for this point.
        assertEquals(new Vec3(8, 8, 16), ModelBaker.toModelSpace(ModelBaker.toEntitySpace(new Vec3(8, 8, 16))));
        assertThrows(DefinitionException.class, () -> bake("{\"name\":\"a\",\"parent\":\"b\"},{\"name\":\"b\",\"parent\":\"a\"}"));
        // A BakedModel built by hand goes through its constructor's own checks, and this one-bone
        // model fails them.
        assertThrows(IllegalArgumentException.class, () -> new BakedModel("g", 1, 1,
                List.of(new BakedBone("a", 0, 0, 0, 0, 0, 0, 0, List.of(), false)), List.of()));
    }

    @Test
    void rotatedCubesMoveOntoSharedSyntheticBones() {
        // Cubes with this pivot and rotation need a bone of their own.
        String rot = ",\"pivot\":[0,20,0],\"rotation\":[0,0,45]}";
        BakedModel m = bake("{\"name\":\"arm\",\"pivot\":[0,24,0],\"cubes\":[" + CUBE + rot + "," + CUBE + rot + ","
                + CUBE + ",\"pivot\":[0,20,0],\"rotation\":[10,0,0]}," + CUBE + "}]},{\"name\":\"arm_r1\",\"parent\":\"arm\"}");
        // The two cubes with the same 45° z rotation share arm_r2, and the 10° x cube gets arm_r3;
        // the unrotated cube stays on arm. The real bone arm_r1 already holds that name, so the
        // numbering skips it, and the synthetic bones come right after arm.
        assertEquals(List.of("arm", "arm_r2", "arm_r3", "arm_r1"), m.bones().stream().map(BakedBone::name).toList());
        BakedBone r2 = m.bones().get(1);
        assertTrue(r2.synthetic());
        assertEquals(2, r2.cubes().size());
        // Pivot y 20 under arm's 24 gives 4 after the flip.
        assertEquals(4f, r2.y());
        assertEquals((float) Math.toRadians(45), r2.zRot());
        assertFalse(m.bones().get(3).synthetic());
    }

    @Test
    void locatorsFollowTheRestPoseIntoEntitySpace() {
        // body turned 90 degrees about y at (0, 24, 0); the head sits 4 forward (-z in model space)
        BakedModel m = bake("{\"name\":\"body\",\"pivot\":[0,24,0],\"rotation\":[0,90,0]},"
                + "{\"name\":\"head\",\"parent\":\"body\",\"pivot\":[0,24,-4],\"locators\":{\"seat\":[0,28,-4]}}");
        // seat (0, 28, -4) less the head pivot (0, 24, -4) is 4 up, stored as -4 on y.
        BakedLocator seat = m.locator("seat").orElseThrow();
        assertEquals(new Vec3(0, -4, 0), seat.localOffset());
        Vec3 at = seat.entityPosition();
        // the body's turn swings the head's -4 z onto the x axis; 4 up is 0.25 blocks higher
        assertEquals(0.25, Math.abs(at.x()), 1e-9);
        // 28 model units over 16 per block is 1.75.
        assertEquals(1.75, at.y(), 1e-9);
        assertEquals(0, at.z(), 1e-9);
    }
}

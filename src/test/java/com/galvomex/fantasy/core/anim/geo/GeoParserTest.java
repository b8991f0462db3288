/*
 * Tests GeoParser on geometry files. It covers cube fields taken from their bone, locators in both
 * the short array form and the object form, and a validation pass that records each fault as an
 * error or a warning with its JSON path instead of stopping at the first. parse wraps a bones
 * fragment in a 16×16 geometry file named g.json. messages flattens either list into "path:
 * message" lines so whole lists can be compared.
 */
package com.galvomex.fantasy.core.anim.geo;

import com.galvomex.fantasy.core.anim.ParseResult;
import com.galvomex.fantasy.core.json.DefinitionException;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GeoParserTest {

    static ParseResult<GeoFile> parse(String bones) {
        return GeoParser.parse("{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[{\"description\":"
                + "{\"identifier\":\"geometry.m\",\"texture_width\":16,\"texture_height\":16},\"bones\":[" + bones + "]}]}", "g.json");
    }

    static List<String> messages(ParseResult<GeoFile> r, boolean errors) {
        return (errors ? r.errors() : r.warnings()).stream().map(p -> p.path() + ": " + p.message()).toList();
    }

    @Test
    void readsBonesWithInheritedCubeDefaults() {
        // leg names body as its parent before body appears in the array, and that raises no
        // problem.
        ParseResult<GeoFile> r = parse("{\"name\":\"leg\",\"parent\":\"body\",\"mirror\":true,\"inflate\":0.5,"
                + "\"cubes\":[{\"origin\":[0,0,0],\"size\":[4,6,2]},{\"origin\":[0,0,0],\"size\":[1,1,1],\"mirror\":false,\"uv\":[4,4]}],"
                + "\"locators\":{\"seat\":[0,1,0],\"tail\":{\"offset\":[0,2,0],\"rotation\":[0,90,0]}}},{\"name\":\"body\"}");
        assertEquals(List.of(), r.problems());
        GeoBone leg = r.value().models().get(0).bones().get(0);
        // The first cube sets no mirror of its own and takes the bone's true.
        assertTrue(leg.cubes().get(0).mirror());
        // A uv of the wrong shape throws instead of being collected, and the path is prefixed with
        // the file name.
        assertEquals("g.json: minecraft:geometry[0].bones[0].cubes[0].uv: expected [u, v] or a per-face object but got [1]",
                assertThrows(DefinitionException.class, () -> parse("{\"name\":\"a\",\"cubes\":[{\"origin\":[0,0,0],"
                        + "\"size\":[1,1,1],\"uv\":[1]}]}")).getMessage());
    }

    @Test
    void validatorFindsEveryFaultInOnePass() {
        String b = "minecraft:geometry[0].bones";
        // Bones 0 and 1 form a cycle. Bone 2 repeats the name a and has a missing parent. Bone 3
        // holds five faulty cubes and a locator x, which bone 4 reuses.
        ParseResult<GeoFile> r = parse("{\"name\":\"a\",\"parent\":\"b\",\"binding\":\"q.x\"},{\"name\":\"b\",\"parent\":\"a\"},"
                + "{\"name\":\"a\",\"parent\":\"ghost\",\"material\":\"x\"},"
                + "{\"name\":\"c\",\"cubes\":[{\"origin\":[0,0,0],\"size\":[-1,1,1]},"
                + "{\"origin\":[0,0,0],\"size\":[1,1,1],\"rotation\":[0,10,0]},"
                + "{\"origin\":[0,0,0],\"size\":[1,1,1],\"uv\":{\"north\":{}}},"
                + "{\"origin\":[0,0,0],\"size\":[1,1,1],\"uv\":[0.5,0]},"
                + "{\"origin\":[0,0,0],\"size\":[4,6,2],\"uv\":[5,8]}],"
                + "\"locators\":{\"x\":[0,0,0]}},{\"name\":\"d\",\"locators\":{\"x\":[0,0,0]}}");
        // The expected order is: binding and duplicate names first, then parent faults in bone
        // order, then cube and locator faults. Each bone in the cycle names itself.
        assertEquals(List.of(
                b + "[0].binding: bone 'a' uses a Molang 'binding', which is not supported; parent the bone in the model instead",
                b + "[2].name: duplicate bone name 'a' (also at " + b + "[0])",
                b + "[0].parent: bone 'a' is part of a parent cycle through 'a'",
                b + "[1].parent: bone 'b' is part of a parent cycle through 'b'",
                b + "[2].parent: bone 'a' has unknown parent 'ghost'",
                b + "[3].cubes[0].size: bone 'c', cube 0 has a negative size [-1.0, 1.0, 1.0]; move the origin instead",
                b + "[3].cubes[1].pivot: bone 'c', cube 1 is rotated but has no pivot; set the cube's pivot point in Blockbench so the rotation is unambiguous",
                b + "[3].cubes[2].uv: bone 'c', cube 2 uses per-face UV (north); vanilla model parts only support box UV. Enable 'Box UV' for this cube in Blockbench",
                b + "[3].cubes[3].uv: bone 'c', cube 3 has a fractional box UV [0.5, 0.0]; vanilla model parts need whole pixels",
                b + "[4].locators.x: duplicate locator name 'x' (bone 'd'); locator names must be unique across the model"),
                messages(r, true));
        // a 4x6x2 box UV net is 12 wide and 8 tall: at [5, 8] it overruns the 16x16 texture; at [4, 8] it just fits
        assertEquals(List.of(b + "[2].material: bone 'a': 'material' is ignored",
                b + "[3].cubes[4].uv: bone 'c', cube 4's UV net reaches past the 16x16 texture"), messages(r, false));
        // At u 4 the net spans 4 + 12 = 16 across and 8 + 8 = 16 down, exactly the texture's edge,
        // so no warning is given.
        assertEquals(List.of(), messages(parse("{\"name\":\"c\",\"cubes\":[{\"origin\":[0,0,0],\"size\":[4,6,2],\"uv\":[4,8]}]}"), false));
    }
}

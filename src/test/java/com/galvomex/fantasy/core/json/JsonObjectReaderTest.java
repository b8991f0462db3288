/*
 * Pins down the error messages and strictness of JsonObjectReader. A root reader carries a source
 * name, each nested object or list entry extends a path, and every failure becomes a
 * DefinitionException reading "source: path: detail". finish is called once a block has been read
 * and fails on keys no accessor touched. Further cases cover the number log, which records bounds
 * for later scaling, and JsonMerge.deepMerge.
 */
package com.galvomex.fantasy.core.json;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.math.Vec3;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JsonObjectReaderTest {

    enum Kind { HORSE, GRIFFIN }

    static JsonObjectReader reader(String json) {
        return JsonObjectReader.root(JsonParser.parseString(json), "pack/horse.json");
    }

    /**
     * Runs the call expecting a DefinitionException and returns its full message for exact or
     * partial matching.
     */
    static String fail(Runnable r) {
        return assertThrows(DefinitionException.class, r::run).getMessage();
    }

    @Test
    void messagesNameSourcePathAndDetail() {
        assertEquals("pack/horse.json: expected a JSON object at the top level",
                fail(() -> reader("[1]")));
        var r = reader("{\"stats\":{\"speed\":1.5}}");
        JsonObjectReader stats = r.object("stats");
        // 1.5 lies above the 0.6 bound, so the range check fails and the message gives both bounds
        // and the value read.
        assertEquals("pack/horse.json: stats.speed: must be between 0.05 and 0.6 but was 1.5",
                fail(() -> stats.number("speed", 0.2, 0.05, 0.6)));
        assertEquals("pack/horse.json: stats.hp: is required", fail(() -> stats.number("hp")));
        var ex = new DefinitionException("f.json", "", "broken");
        assertEquals("f.json: broken", ex.getMessage());
        assertEquals("", ex.path());
    }

    @Test
    void unreadKeysFailFinishSortedAndListed() {
        var r = reader("{\"spedd\":1,\"foo\":2,\"name\":\"x\",\"gone\":null}");
        r.string("name");
        // name was read; the three untouched keys are listed alphabetically, and gone counts even
        // though its value is JSON null.
        assertTrue(fail(r::finish).contains("unknown fields [foo, gone, spedd]"));
        var one = reader("{\"a\":1,\"b\":2}");
        one.ignore("a");
        // A single leftover uses the singular "field"; the space after the bracket shows more text
        // follows.
        assertTrue(fail(one::finish).contains(": unknown field [b] "));
        // list entries finish with their own indexed path
        var list = reader("{\"items\":[{\"n\":1},{\"n\":2,\"x\":3}]}");
        // Entry 0 finishes cleanly; entry 1 leaves x unread, so the failure carries the path
        // items[1].
        String msg = fail(() -> list.objectList("items", e -> e.integer("n", 0)));
        assertTrue(msg.startsWith("pack/horse.json: items[1]: unknown field [x]"), msg);
        // absent optional collections are empty and count as read
        var empty = reader("{}");
        assertEquals(List.of(), empty.stringList("s"));
        assertEquals(Map.of(), empty.objectMap("m", e -> e));
        assertEquals(List.of(), empty.vec3List("v"));
        assertTrue(empty.optionalObject("o").isEmpty());
        // With nothing else in the object, finish has no leftovers to report.
        empty.finish();
    }

    @Test
    void typesAreStrict() {
        var r = reader("{\"b\":\"true\",\"s\":3,\"i\":2.5,\"j\":3.0,\"big\":1e10,\"n\":null,\"k\":\"HORSE\",\"k2\":\"griffin\"}");
        // No coercion between types: the string "true" is not a boolean and the number 3 is not a
        // string.
        assertTrue(fail(() -> r.bool("b", false)).contains("b: expected true or false but got \"true\""));
        assertTrue(fail(() -> r.string("s")).contains("s: expected a string but got 3"));
        // 2.5 has a fraction and is rejected, 3.0 is whole and reads as 3, and 1e10 is whole but
        // outside int range and is rejected too.
        assertTrue(fail(() -> r.integer("i", 0)).contains("expected a whole number"));
        assertEquals(3, r.integer("j", 0));
        assertTrue(fail(() -> r.integer("big", 0)).contains("expected a whole number"));
        // JSON null reads like absent
        assertEquals("fb", r.string("n", "fb"));
        // Enum names match in lower case only; the allowed list is the constants lowercased in
        // declaration order.
        assertEquals("pack/horse.json: k: unknown value \"HORSE\" (allowed: horse, griffin)",
                fail(() -> r.enumValue("k", Kind.class, Kind.HORSE)));
        assertEquals(Kind.GRIFFIN, r.enumValue("k2", Kind.class, Kind.HORSE));
        // an out-of-range fallback fails even when the field is absent
        assertTrue(fail(() -> r.number("absent", 5, 0, 1)).contains("absent: must be between"));
    }

    @Test
    void idsAndVectorsReportPreciseFields() {
        var r = reader("{\"id\":\"Bad:x\",\"model\":\"horse\",\"v\":[1,2],\"w\":[1,\"a\",3],\"pts\":[[1,2,3],5],\"ok\":[1,2,3]}");
        // An upper-case namespace is rejected, while a bare path such as horse takes the given
        // default namespace, fantasy.
        assertTrue(fail(() -> r.id("id", "fantasy")).startsWith("pack/horse.json: id: the namespace of Bad:x"));
        assertEquals(Id.fantasy("horse"), r.id("model", "fantasy"));
        // A two-element array fails the length check; a bad element is blamed at its own index,
        // w[1], and a bad list entry at the entry index, pts[1].
        assertEquals("pack/horse.json: v: expected [x, y, z] but got [1,2]", fail(() -> r.vec3("v")));
        assertEquals("pack/horse.json: w[1]: expected a number but got \"a\"", fail(() -> r.vec3("w")));
        assertEquals("pack/horse.json: pts[1]: expected [x, y, z] but got 5", fail(() -> r.vec3List("pts")));
        assertEquals(new Vec3(1, 2, 3), r.vec3("ok"));
        assertEquals(new Vec3(0, 0, 0), r.vec3("none", new Vec3(0, 0, 0)));
    }

    @Test
    void numberLogKeepsBoundsAndScalesWithinThem() {
        Map<String, JsonObjectReader.NumberParam> log = new HashMap<>();
        // From here every number read through this reader is recorded in the map under its field
        // name.
        var r = reader("{\"a\":3,\"b\":0.5}").logNumbers(log);
        r.integer("a", 1, 0, 4);
        r.number("b", 0, 0, 1);
        r.number("c", 0.25);
        // Each record holds the value, min, max and whether it was read as an integer, so it can
        // be rescaled later within the same bounds.
        assertEquals(new JsonObjectReader.NumberParam(3, 0, 4, true), log.get("a"));
        assertEquals(new JsonObjectReader.NumberParam(0.5, 0, 1, false), log.get("b"));
        assertEquals(0.25, log.get("c").value());
        // 3 * 1.5 = 4.5 rounds half to even (4); clamped to max; non-integers stay fractional
        assertEquals(4, log.get("a").scaled(1.5));
        // 3 * 3 = 9 exceeds the max of 4 and is clamped to it; likewise 0.5 * 10 = 5 for b clamps
        // to its max of 1.0.
        assertEquals(4, log.get("a").scaled(3));
        assertEquals(1.0, log.get("b").scaled(10));
        assertEquals(0.75, log.get("b").scaled(1.5));
    }

    @Test
    void deepMergeMergesObjectsAndReplacesTheRest() {
        // Nested object a is merged key by key, array l is replaced wholesale, and primitive p is
        // replaced by an object.
        JsonObject base = JsonParser.parseString("{\"a\":{\"x\":1,\"y\":2},\"l\":[1,2],\"p\":1}").getAsJsonObject();
        JsonObject over = JsonParser.parseString("{\"a\":{\"y\":3,\"z\":4},\"l\":[9],\"p\":{\"q\":1}}").getAsJsonObject();
        JsonObject merged = JsonMerge.deepMerge(base, over);
        assertEquals(JsonParser.parseString("{\"a\":{\"x\":1,\"y\":3,\"z\":4},\"l\":[9],\"p\":{\"q\":1}}"), merged);
        // Mutating the merged result leaves both inputs unchanged, so the merge shares no nested
        // objects with base or over.
        merged.getAsJsonObject("a").addProperty("x", 7);
        merged.getAsJsonObject("p").addProperty("q", 7);
        assertEquals(1, base.getAsJsonObject("a").get("x").getAsInt());
        assertEquals(1, over.getAsJsonObject("p").get("q").getAsInt());
    }
}

/*
 * Checks id parsing and ordering. A bare path gets the minecraft namespace or a given default one.
 * Only the first colon splits namespace from path. Upper case and empty parts are rejected, and
 * '/' is allowed in the path only. Ids sort by namespace, then path. IdRef strips one leading '#'
 * to mark a tag and prints it back, so parse and toString round trip.
 */
package com.galvomex.fantasy.core;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class IdTest {

    @Test
    void parseAppliesNamespaceRules() {
        // With no colon and no default given, the namespace is minecraft.
        assertEquals(new Id("minecraft", "stone"), Id.parse("stone"));
        assertEquals(new Id("fantasy", "horse"), Id.parse("horse", "fantasy"));
        // Dots, dashes and underscores are allowed in both parts, '/' only in the path.
        assertEquals(new Id("a.b-c_1", "x/y.z"), Id.parse("a.b-c_1:x/y.z"));
        // only the first colon splits; the rest is path and a ':' there is not an id char
        var e = assertThrows(IllegalArgumentException.class, () -> Id.parse("a:b:c"));
        // The second colon stays in the path, where it is not a valid character, and the message
        // names the path of the whole input.
        assertTrue(e.getMessage().contains("path of a:b:c"), e.getMessage());
        assertThrows(IllegalArgumentException.class, () -> Id.parse(""));
        // An empty namespace or path is rejected, not filled with a default.
        assertThrows(IllegalArgumentException.class, () -> Id.parse(":path"));
        assertThrows(IllegalArgumentException.class, () -> Id.parse("ns:"));
        // '/' is allowed in the path only; upper case nowhere
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Id.parse("a/b:c")).getMessage()
                .contains("namespace"));
        assertThrows(IllegalArgumentException.class, () -> Id.parse("Fantasy:horse"));
        assertThrows(IllegalArgumentException.class, () -> Id.parse("fantasy:Horse"));
    }

    @Test
    void ordersByNamespaceThenPath() {
        List<Id> ids = new ArrayList<>(List.of(Id.parse("b:a"), Id.parse("a:z"), Id.parse("a:b")));
        // Passing null sorts by the ids' natural order, here a:b, a:z, b:a.
        ids.sort(null);
        assertEquals(List.of(Id.parse("a:b"), Id.parse("a:z"), Id.parse("b:a")), ids);
        assertEquals("fantasy:horse", Id.fantasy("horse").toString());
    }

    @Test
    void refStripsOneHashAndRoundTrips() {
        IdRef tag = IdRef.parse("#minecraft:beds");
        assertTrue(tag.tag());
        assertEquals(Id.parse("minecraft:beds"), tag.id());
        assertEquals("#minecraft:beds", tag.toString());
        assertEquals(tag, IdRef.parse(tag.toString()));
        IdRef entry = IdRef.parse("wheat");
        assertFalse(entry.tag());
        // A bare entry is printed with minecraft added, so its string differs from what was
        // parsed.
        assertEquals("minecraft:wheat", entry.toString());
        // a second # lands in the namespace and is rejected there
        assertThrows(IllegalArgumentException.class, () -> IdRef.parse("##minecraft:beds"));
    }
}

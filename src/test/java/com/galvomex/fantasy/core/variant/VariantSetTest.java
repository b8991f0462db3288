/*
 * Checks that variant set definitions fail with messages naming the set id and the JSON path of
 * the bad field, that defaults fill absent parts, and how a foal's variant is drawn from its
 * parents by weight using preset random draws. It also covers hex colour parsing and its range
 * checks.
 */
package com.galvomex.fantasy.core.variant;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.Seq;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VariantSetTest {

    static VariantSet parse(String json) {
        return VariantSet.parse(Id.fantasy("v"), JsonParser.parseString(json));
    }

    static String fail(String json) {
        return assertThrows(DefinitionException.class, () -> parse(json)).getMessage();
    }

    static final String TWO = "\"variants\":[{\"id\":\"white\",\"texture\":\"w\"},{\"id\":\"grey\",\"texture\":\"g\",\"weight\":3}]";

    @Test
    void setsAreCheckedWhereTheyWereWritten() {
        assertEquals("fantasy:v: variants: is required", fail("{}"));
        assertEquals("fantasy:v: variants: must list at least one variant", fail("{\"variants\":[]}"));
        assertEquals("fantasy:v: markings: must not be empty (leave it out for no markings)", fail("{" + TWO + ",\"markings\":[]}"));
        // The path names the second entry, where the repeated id first appears.
        assertEquals("fantasy:v: variants[1].id: duplicate id \"a\"",
                fail("{\"variants\":[{\"id\":\"a\",\"texture\":\"x\"},{\"id\":\"a\",\"texture\":\"y\"}]}"));
        assertEquals("fantasy:v: variants[0].id: invalid id \"Red\" (allowed: a-z 0-9 _ . -)",
                fail("{\"variants\":[{\"id\":\"Red\",\"texture\":\"x\"}]}"));
        // The bare value is namespaced before the '#' check, as the message shows.
        assertEquals("fantasy:v: variants[0].spawn_tag: must be a biome tag starting with '#' but was \"minecraft:plains\"",
                fail("{\"variants\":[{\"id\":\"a\",\"texture\":\"x\",\"spawn_tag\":\"plains\"}]}"));
        assertEquals("fantasy:v: variants[0].particle_tint: Invalid colour 'red' (expected #RRGGBB)",
                fail("{\"variants\":[{\"id\":\"a\",\"texture\":\"x\",\"particle_tint\":\"red\"}]}"));
        assertEquals("fantasy:v: inheritance: at least one weight must be positive",
                fail("{" + TWO + ",\"inheritance\":{\"parent_a\":0,\"parent_b\":0,\"random\":0}}"));
        VariantSet plain = parse("{" + TWO + "}");
        assertEquals(Marking.NONE, plain.defaultMarking());
        // An unknown variant id falls back to white rather than failing.
        assertEquals("white", plain.variantOrDefault("nope").id());
        // markings follow a given inheritance unless they have their own
        assertEquals(new InheritanceWeights(1, 0, 0),
                parse("{" + TWO + ",\"inheritance\":{\"parent_a\":1,\"parent_b\":0,\"random\":0}}").markingInheritance());
        assertEquals(InheritanceWeights.VANILLA_MARKING, plain.markingInheritance());
    }

    @Test
    void foalsInheritByWeightsAndFallBackToARoll() {
        VariantSet set = parse("{" + TWO + "}");
        // 9 slots: 0-3 parent A, 4-7 parent B, 8 a roll of its own (weights 1 and 3 over 4)
        assertEquals("grey", set.inheritVariant("grey", "white", new Seq(0.0)).id());
        // The first draw times 9 picks a slot: 4/9 lands on slot 4, the first of parent B's.
        assertEquals("white", set.inheritVariant("grey", "white", new Seq(4.0 / 9)).id());
        // Slot 8 rolls over the whole set: the second draw 0.0 times total weight 4 is 0, inside
        // white's weight of 1; below, 0.25 times 4 is 1, past it, so grey.
        assertEquals("white", set.inheritVariant("grey", "white", new Seq(8.0 / 9, 0.0)).id());
        // With a parent gone, the second draw 0.5 times 4 gives 2, which falls in grey's span.
        assertEquals("grey", set.inheritVariant("grey", "white", new Seq(8.0 / 9, 0.25)).id());
        // a parent id the set no longer has rolls instead
        assertEquals("grey", set.inheritVariant("gone", "white", new Seq(0.0, 0.5)).id());

        assertEquals(Color.of(255, 0, 16), Color.parse("#ff0010"));
        assertEquals("#FF0010", Color.parse("#ff0010").toString());
        assertThrows(IllegalArgumentException.class, () -> Color.parse("#fff"));
        assertThrows(IllegalArgumentException.class, () -> Color.parse("#gg0000"));
        // Each component must be 0 to 255, and a raw value must fit in 24 bits.
        assertThrows(IllegalArgumentException.class, () -> Color.of(256, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Color(0x1000000));
        // argb fills the alpha byte with FF.
        assertEquals(0xFFFF0010, Color.parse("#FF0010").argb());
    }
}

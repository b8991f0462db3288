/*
 * Unit tests for spawn specs parsed from JSON under the id fantasy:yak, and for the pure rule
 * functions that judge a site, the crowding, the chances, the companion counts and chunk bounds.
 * Parsing tests check defaults and the exact DefinitionException messages. The rule tests build
 * sites by hand and feed fixed number sequences through Seq, so each outcome is deterministic.
 */
package com.galvomex.fantasy.core.spawn;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.Seq;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SpawnTest {

    static SpawnSpec spec(String json) {
        return SpawnSpec.parse(Id.fantasy("yak"), JsonParser.parseString(json));
    }

    static String fail(String json) {
        return assertThrows(DefinitionException.class, () -> spec(json)).getMessage();
    }

    @Test
    void biomeSelectorsAndDefaults() {
        // A plain string is a required biome, while an object with required false goes to
        // optionalBiomes; cave_biomes also takes a single tag string, and max_group falls back to
        // 2.
        SpawnSpec s = spec("{\"biomes\":[\"plains\",{\"id\":\"#c:snowy\",\"required\":false}],\"cave_biomes\":\"#c:caves\"}");
        assertEquals(List.of(IdRef.parse("plains")), s.biomes());
        assertEquals(List.of(IdRef.parse("#c:snowy")), s.optionalBiomes());
        assertEquals(2, s.maxGroup());
        assertEquals("fantasy:yak: biomes: is required (a biome id, a #tag, or a list of them)", fail("{}"));
        // Optional entries alone are not enough; at least one entry must be required.
        assertEquals("fantasy:yak: biomes: must hold at least one required biome or tag",
                fail("{\"biomes\":[{\"id\":\"plains\",\"required\":false}]}"));
        assertEquals("fantasy:yak: biomes[1]: expected a biome id, a #tag, or {\"id\": ..., \"required\": false} but got 3",
                fail("{\"biomes\":[\"plains\",3]}"));
        // A biome object is checked for unknown fields, such as weight.
        assertTrue(fail("{\"biomes\":[{\"id\":\"plains\",\"weight\":2}]}").startsWith("fantasy:yak: biomes[0]: unknown field [weight]"));
        assertEquals("fantasy:yak: max_group: must be >= min_group (4)", fail("{\"biomes\":\"plains\",\"min_group\":4,\"max_group\":3}"));
        assertEquals("fantasy:yak: conditions.max_y: must be >= min_y",
                fail("{\"biomes\":\"plains\",\"conditions\":{\"min_y\":10,\"max_y\":0}}"));
    }

    @Test
    void siteMustMeetEveryCondition() {
        SpawnSpec night = spec("{\"biomes\":\"plains\",\"conditions\":{\"time\":\"night\",\"near_water\":true,"
                + "\"min_y\":0,\"max_y\":64,\"require_sky\":true,\"max_light\":7,\"dark\":true,\"max_nearby\":3}}");
        // Height 64 equals max_y and light 7 equals max_light, so both bounds are inclusive.
        SpawnRules.Site ok = new SpawnRules.Site(64, true, true, true, 7);
        assertTrue(SpawnRules.fits(night, ok, true, true));
        // With the same site, setting the first flag to false is enough to fail.
        assertFalse(SpawnRules.fits(night, ok, false, true));
        assertFalse(SpawnRules.fits(night, new SpawnRules.Site(65, true, true, true, 7), true, true));
        assertFalse(SpawnRules.fits(night, new SpawnRules.Site(10, false, true, true, 7), true, true));
        assertFalse(SpawnRules.fits(night, new SpawnRules.Site(10, true, false, true, 7), true, true));
        assertFalse(SpawnRules.fits(night, new SpawnRules.Site(10, true, true, false, 7), true, true));
        assertFalse(SpawnRules.fits(night, new SpawnRules.Site(10, true, true, true, 8), true, true));
        // The seven-argument site fails on its last flag, even though its light of 0 passes.
        assertFalse(SpawnRules.fits(night, new SpawnRules.Site(10, true, true, true, 0, true, false), true, true));
        SpawnSpec day = spec("{\"biomes\":\"plains\",\"conditions\":{\"time\":\"day\"}}");
        assertFalse(SpawnRules.fits(day, ok, true, true));
        // Three nearby already reaches max_nearby 3; the day spec sets no max_nearby, so even 500
        // is not crowded.
        assertTrue(SpawnRules.crowded(night, 3));
        assertFalse(SpawnRules.crowded(day, 500));
    }

    @Test
    void chancesRatesAndCompanions() {
        assertEquals(1, SpawnRules.chance(2, 0.5));
        assertEquals(16, SpawnRules.rate(4, 8));
        assertEquals(1, SpawnRules.rate(0, Double.POSITIVE_INFINITY));
        SpawnSpec half = spec("{\"biomes\":\"plains\",\"extra_chance\":0.5}");
        // 0.9375 is 1 - 0.5^4: four tries, each with chance 0.5, as the next line checks for the
        // first try.
        assertEquals(0.9375, SpawnRules.shippedOdds(half, true), 1e-12);
        // staggered tries give back the shipped odds over four tries
        assertEquals(0.5, SpawnRules.tryChance(half, 1, true), 1e-12);
        // With these arguments the pick chance comes to exactly one third.
        assertEquals(1 / 3.0, SpawnRules.pickChance(0.5, 1, 2), 1e-12);
        assertEquals(0.6, SpawnRules.boostChance(0.5, 0.8, 2), 1e-12);
        // The boost is capped at 1, and an argument of 1 gives no boost at all.
        assertEquals(1, SpawnRules.boostChance(0.5, 0.8, 1000), 1e-12);
        assertEquals(0, SpawnRules.boostChance(0.5, 0.8, 1));
        assertEquals(1, SpawnRules.companions(2.5, new Seq(0.6)));
        assertEquals(15, SpawnRules.companions(99, new Seq(0.0)));
        // A NaN count yields zero companions and draws nothing from the empty sequence.
        assertEquals(0, SpawnRules.companions(Double.NaN, new Seq()));
        assertFalse(SpawnRules.withinChunk(-0.5, 0, 3, 3, 0, 0));
        // Negative coordinates are handled, so a point at -0.1, -0.5 falls within chunk -1, -1.
        assertTrue(SpawnRules.withinChunk(-16, -1, -0.1, -0.5, -1, -1));
    }
}

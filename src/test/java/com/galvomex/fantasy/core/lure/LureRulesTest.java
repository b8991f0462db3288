/*
 * Covers the pure rules behind luring: combining up to three foods, checking that a taming spec
 * accepts each, weighted random picks and orderings, and the shiny top-up and delay maths. Seq is
 * fed fixed rolls and counts how many are taken, so every pick can be traced by hand.
 */
package com.galvomex.fantasy.core.lure;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.Seq;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.taming.TamingSpec;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class LureRulesTest {

    static final Id A = Id.parse("a"), B = Id.parse("b"), C = Id.parse("c"), D = Id.parse("d");

    @Test
    void mixturesAreDistinctSortedAndAtMostThree() {
        // Duplicates collapse and ids sort, so C, A, A, B gives A, B, C, while four distinct foods
        // are too many.
        assertEquals(Optional.of(List.of(A, B, C)), LureRules.mix(List.of(C, A, A, B)));
        assertEquals(Optional.empty(), LureRules.mix(List.of(A, B, C, D)));
        TamingSpec spec = TamingSpec.read(JsonObjectReader.root(JsonParser.parseString(
                "{\"foods\":{\"minecraft:a\":{},\"#minecraft:sweet\":{}}}"), "t.json"));
        // each food is asked about its own tags: b is sweet, c is not
        assertTrue(LureRules.takesAll(spec, List.of(A, B), (item, tag) -> item.equals(B) && tag.path().equals("sweet")));
        assertFalse(LureRules.takesAll(spec, List.of(A, C), (item, tag) -> item.equals(B)));
    }

    @Test
    void weightedPicksAndOrderSkipDeadWeights() {
        var cands = List.of(new LureRules.Candidate<>("x", 3), new LureRules.Candidate<>("zero", 0),
                new LureRules.Candidate<>("y", 1), new LureRules.Candidate<>("neg", -5));
        // Live weights 3 and 1 total 4: a roll of 0.74 lands at 2.96, inside x's 3, while 0.75
        // lands at 3.0 and passes to y; zero and negative weights take no share.
        assertEquals(Optional.of("x"), LureRules.pick(cands, new Seq(0.74)));
        assertEquals(Optional.of("y"), LureRules.pick(cands, new Seq(0.75)));
        assertEquals(Optional.of("y"), LureRules.pick(cands, new Seq(1.0))); // a roll at the total
        // a mount listed twice is ordered once; zero weights never appear
        var twice = List.of(new LureRules.Candidate<>("x", 1), new LureRules.Candidate<>("y", 1),
                new LureRules.Candidate<>("x", 2), new LureRules.Candidate<>("zero", 0));
        Seq rng = new Seq(0.9, 0.0);
        assertEquals(List.of("x", "y"), LureRules.order(twice, rng));
        // Two live mounts consume exactly two rolls.
        assertEquals(2, rng.taken);
        // weights summing past int range still pick by weight
        var big = List.of(new LureRules.Candidate<>("p", Integer.MAX_VALUE), new LureRules.Candidate<>("q", Integer.MAX_VALUE));
        // The two weights sum past int range, and 0.75 of that sum falls in q's half.
        assertEquals(Optional.of("q"), LureRules.pick(big, new Seq(0.75)));
    }

    @Test
    void shinyTopUpAndDelay() {
        double top = LureRules.shinyTopUp(100, 10);
        // The top-up lifts a 0.01 base so that the overall chance equals 10 / 100.
        assertEquals(0.10, 0.01 + 0.99 * top, 1e-12);
        assertEquals(0, LureRules.shinyTopUp(100, 1));
        assertEquals(1, LureRules.shinyTopUp(100, 100));
        assertEquals(100, LureRules.delayTicks(new Seq(0.99), 2, 5));
        // With max 5 the high roll gives 100; min 0 and max -3 clamp to 1 and 1, giving 20.
        assertEquals(20, LureRules.delayTicks(new Seq(0.99), 0, -3)); // min at least 1, max at least min
    }
}

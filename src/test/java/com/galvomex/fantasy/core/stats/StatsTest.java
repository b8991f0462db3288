/*
 * Unit tests for stat specs: parsing and bounds with exact error messages, rolling fresh stats,
 * completing and fitting saved stats, and breeding a child from two parents. Random draws come
 * from Seq with fixed values, and its taken counter shows how many were used. Every rolled or bred
 * value is checked against the spec's per-stat ranges, and the expected numbers follow from those
 * ranges and the draws.
 */
package com.galvomex.fantasy.core.stats;

import com.galvomex.fantasy.core.Seq;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StatsTest {

    /**
     * Health and jump are ranges, while movement speed is a single number and so a fixed range.
     */
    static final String BASE = "\"max_health\":{\"min\":10,\"max\":20},\"movement_speed\":0.3,\"jump_strength\":{\"min\":0.5,\"max\":1}";

    static StatsSpec read(String extra) {
        return StatsSpec.read(JsonObjectReader.root(JsonParser.parseString("{" + BASE + extra + "}"), "s.json"));
    }

    static String fail(String json) {
        return assertThrows(DefinitionException.class,
                () -> StatsSpec.read(JsonObjectReader.root(JsonParser.parseString(json), "s.json"))).getMessage();
    }

    @Test
    void specParsingEnforcesBoundsAndBreedingRules() {
        StatsSpec spec = read("");
        // A single number parses as a fixed range, and an absent stat such as armor has no range.
        assertTrue(spec.range(StatKey.MOVEMENT_SPEED).orElseThrow().isFixed());
        assertTrue(spec.range(StatKey.ARMOR).isEmpty());
        assertEquals(BreedingSpec.DEFAULT, spec.breeding());
        // With nothing given, the first missing field reported is max_health.
        assertEquals("s.json: max_health: is required", fail("{}"));
        assertEquals("s.json: jump_strength.max: must be between 0.0 and 2.0 but was 3.0",
                fail("{\"max_health\":5,\"movement_speed\":0.3,\"jump_strength\":{\"min\":0,\"max\":3}}"));
        assertEquals("s.json: max_health: min (5.0) must not exceed max (4.0)",
                fail("{\"max_health\":{\"min\":5,\"max\":4},\"movement_speed\":0.3,\"jump_strength\":1}"));
        assertEquals("s.json: armor: must be between 0.0 and 30.0 but was 31.0", fail("{" + BASE + ",\"armor\":31}"));
        // random_weight is refused under any rule other than average_with_random.
        assertEquals("s.json: breeding.random_weight: is only used with \"inherit\": \"average_with_random\"",
                fail("{" + BASE + ",\"breeding\":{\"inherit\":\"vanilla_spread\",\"random_weight\":2}}"));
        // Zero is an allowed random weight when no rule is named.
        assertEquals(0.0, read(",\"breeding\":{\"random_weight\":0}").breeding().randomWeight());
        // The constructor refuses an empty range map.
        assertThrows(IllegalArgumentException.class, () -> new StatsSpec(Map.of(), BreedingSpec.DEFAULT));
    }

    @Test
    void rollCompleteAndFit() {
        StatsSpec spec = read(",\"armor\":{\"min\":0,\"max\":10}");
        Seq rng = new Seq(0.5, 0.0, 1.0);
        RolledStats rolled = StatRoller.roll(spec, rng);
        // fixed movement speed draws nothing: 3 draws for health, jump, armor in key order
        assertEquals(3, rng.taken);
        // Draws map onto the ranges: 0.5 over 10..20 gives 15, 0.0 over 0.5..1 gives 0.5, and 1.0
        // over 0..10 gives 10.
        assertEquals(15, rolled.get(StatKey.MAX_HEALTH, 0));
        assertEquals(0.3, rolled.get(StatKey.MOVEMENT_SPEED, 0));
        assertEquals(0.5, rolled.get(StatKey.JUMP_STRENGTH, 0));
        assertEquals(10, rolled.get(StatKey.ARMOR, 0));

        RolledStats saved = RolledStats.of(Map.of(StatKey.MAX_HEALTH, 99.0, StatKey.ATTACK_DAMAGE, 4.0));
        // complete keeps both saved values, even 99 above max and attack damage outside the spec,
        // and rolls only the missing jump (0.0 → 0.5) and armor (0.5 → 5).
        RolledStats done = StatRoller.complete(spec, saved, new Seq(0.0, 0.5));
        assertEquals(99, done.get(StatKey.MAX_HEALTH, 0));
        assertEquals(4, done.get(StatKey.ATTACK_DAMAGE, 0));
        assertEquals(0.5, done.get(StatKey.JUMP_STRENGTH, 0));
        assertEquals(5, done.get(StatKey.ARMOR, 0));

        // fit clamps health from 99 to 20 and drops stats the spec does not list; input that
        // already fits comes back as the same instance.
        RolledStats fitted = StatRoller.fit(spec, done);
        assertEquals(20, fitted.get(StatKey.MAX_HEALTH, 0));
        assertFalse(fitted.has(StatKey.ATTACK_DAMAGE));
        assertSame(fitted, StatRoller.fit(spec, fitted));
        // drift within the tolerance is no change
        RolledStats drift = fitted.with(StatKey.MAX_HEALTH, 20.0001);
        assertSame(drift, StatRoller.fit(spec, drift));
        assertThrows(IllegalArgumentException.class, () -> fitted.with(StatKey.ARMOR, Double.NaN));
        // orElse keeps the left side's values and takes from the right only the keys the left
        // lacks.
        assertEquals(Map.of(StatKey.ARMOR, 1.0, StatKey.MAX_HEALTH, 2.0),
                RolledStats.of(Map.of(StatKey.ARMOR, 1.0)).orElse(RolledStats.of(Map.of(StatKey.ARMOR, 5.0, StatKey.MAX_HEALTH, 2.0))).asMap());
    }

    @Test
    void breedingBlendsParentsAndStaysInRange() {
        StatsSpec spec = new StatsSpec(Map.of(StatKey.MAX_HEALTH, StatRange.of(10, 20),
                StatKey.MOVEMENT_SPEED, StatRange.fixed(0.2), StatKey.JUMP_STRENGTH, StatRange.of(0, 2)),
                BreedingSpec.DEFAULT);
        // Parent a's jump of 5 lies above the range 0..2, and parent b has no jump at all.
        RolledStats a = RolledStats.of(Map.of(StatKey.MAX_HEALTH, 14.0, StatKey.MOVEMENT_SPEED, 0.2, StatKey.JUMP_STRENGTH, 5.0));
        RolledStats b = RolledStats.of(Map.of(StatKey.MAX_HEALTH, 16.0, StatKey.MOVEMENT_SPEED, 0.2));
        // health: (14 + 16 + 18) / 3 = 16; jump: a clamped to 2, b rolled 0, random 1 -> (2+0+1)/3 = 1
        RolledStats child = Breeding.inherit(spec, a, b, new Seq(0.8, 0.0, 0.5));
        assertEquals(16, child.get(StatKey.MAX_HEALTH, -1), 1e-9);
        assertEquals(0.2, child.get(StatKey.MOVEMENT_SPEED, -1));
        assertEquals(1, child.get(StatKey.JUMP_STRENGTH, -1), 1e-9);

        StatsSpec plain = new StatsSpec(spec.ranges(), new BreedingSpec(BreedingSpec.Rule.AVERAGE_WITH_RANDOM, 0));
        Seq none = new Seq(0.0);
        // With weight 0 no random term is added, so health is the plain mean of 14 and 16.
        assertEquals(15, Breeding.inherit(plain, a, b, none).get(StatKey.MAX_HEALTH, -1), 1e-9);

        StatsSpec spread = new StatsSpec(Map.of(StatKey.MAX_HEALTH, StatRange.of(10, 20),
                StatKey.MOVEMENT_SPEED, StatRange.fixed(0.2), StatKey.JUMP_STRENGTH, StatRange.fixed(1)),
                new BreedingSpec(BreedingSpec.Rule.VANILLA_SPREAD, 1));
        RolledStats hi = RolledStats.of(Map.of(StatKey.MAX_HEALTH, 20.0));
        RolledStats lo = RolledStats.of(Map.of(StatKey.MAX_HEALTH, 16.0));
        // mean 18, spread 4 + 3 = 7, t = 0.5 -> 21.5, reflected to 18.5
        assertEquals(18.5, Breeding.inherit(spread, hi, lo, new Seq(1.0, 1.0, 1.0)).get(StatKey.MAX_HEALTH, -1), 1e-9);
        // mean 18, t = -0.5 -> 14.5
        assertEquals(14.5, Breeding.inherit(spread, hi, lo, new Seq(0, 0, 0)).get(StatKey.MAX_HEALTH, -1), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> new BreedingSpec(BreedingSpec.Rule.AVERAGE_WITH_RANDOM, -1));
    }
}

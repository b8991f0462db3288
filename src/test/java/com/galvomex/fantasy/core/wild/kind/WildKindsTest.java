/*
 * Loads each built-in wild behaviour kind through WildSpec, giving only the fields a kind
 * requires, and checks which kinds are reactions or tame-safe and that their phase counts fit the
 * packed state. It then checks per-kind rejection messages, that wary yields to startle depending
 * on its second argument, and, with a WildBrain over a fake host, that shake starts as a reaction
 * once the mount has been out of water long enough.
 */
package com.galvomex.fantasy.core.wild.kind;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.Seq;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.port.*;
import com.galvomex.fantasy.core.wild.*;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.*;

import static com.galvomex.fantasy.core.Fakes.fake;
import static org.junit.jupiter.api.Assertions.*;

class WildKindsTest {

    static final WildRegistry BUILTINS = WildRegistry.builtins();

    /** The fields some kinds require; the rest read from defaults alone. */
    static final Map<String, String> REQUIRED = Map.of("call", ",\"sound\":\"entity.wolf.howl\"",
            "startle", ",\"response\":\"flee\"", "wary", ",\"style\":\"bolt\"", "display", ",\"particle\":\"heart\"",
            "hoard", ",\"items\":[\"#minecraft:flowers\"]", "hunt", ",\"prey\":[\"rabbit\"]");

    /**
     * Builds one entry named a; fields is raw JSON spliced after the kind, so a non-empty value
     * starts with a comma.
     */
    static WildSpec spec(String kind, String fields) {
        return WildSpec.parse(JsonObjectReader.root(JsonParser.parseString("{\"behaviors\":[{\"name\":\"a\",\"kind\":\""
                + kind + "\"" + fields + "}]}"), "w.json"), BUILTINS);
    }

    static String fail(String kind, String fields) {
        return assertThrows(DefinitionException.class, () -> spec(kind, fields)).getMessage();
    }

    @Test
    void everyKindIsRegisteredAndLoadsFromItsDefaults() {
        assertEquals(new TreeSet<>(WildKinds.ALL), new TreeSet<>(BUILTINS.ids()));
        // The shared builtins registry refuses another registration under an id it already holds.
        assertThrows(IllegalStateException.class, () -> BUILTINS.register(WildKinds.GRAZE, r -> null));
        Set<String> reactions = new TreeSet<>(), tameSafe = new TreeSet<>();
        for (Id kind : WildKinds.ALL) {
            // Only the required fields are given, so every other setting of each kind must have a
            // default.
            WildBehavior b = spec(kind.path(), REQUIRED.getOrDefault(kind.path(), "")).entry(0).orElseThrow().behavior();
            // Keeps every phase index within what WildState can pack.
            assertTrue(b.phases().size() <= WildState.MAX_PHASES, kind::toString);
            if (b.reaction()) reactions.add(kind.path());
            if (b.tameSafe()) tameSafe.add(kind.path());
        }
        // Exactly these three kinds are reactions.
        assertEquals(Set.of("shake", "startle", "wary"), reactions);
        assertTrue(tameSafe.containsAll(Set.of("graze", "drink", "bask", "call", "display", "shake")));
        assertFalse(tameSafe.contains("burrow"));
    }

    @Test
    void kindsRejectSettingsThatCouldNeverWork() {
        // [1,1] is neither 0 nor at least 2.
        assertEquals("w.json: behaviors[0].travel: is 0 (it comes up where it went down) or at least 2 blocks",
                fail("burrow", ",\"travel\":[1,1]"));
        // call_at equal to ticks is refused; it must be strictly less.
        assertEquals("w.json: behaviors[0].call_at: must come before the call's end (ticks 20)",
                fail("call", REQUIRED.get("call") + ",\"ticks\":20,\"call_at\":20"));
        assertEquals("w.json: behaviors[0].after: must be water or lava", fail("shake", ",\"after\":\"mud\""));
        assertEquals("w.json: behaviors[0].style: is required", fail("wary", ""));
        // a crouching player is never noticed farther off than a walking one
        assertTrue(fail("wary", REQUIRED.get("wary") + ",\"radius\":3,\"sneak_radius\":4").startsWith("w.json: behaviors[0].sneak_radius: "));
        // a wary mount yields only to a startle, and only while fleeing
        WildBehavior wary = spec("wary", REQUIRED.get("wary")).entry(0).orElseThrow().behavior();
        WildBehavior startle = spec("startle", REQUIRED.get("startle")).entry(0).orElseThrow().behavior();
        assertTrue(wary.yields(startle, 0));
        assertFalse(wary.yields(startle, 1));
    }

    @Test
    void shakeStartsAsAReactionSixTicksOutOfTheWater() {
        WildBrain brain = new WildBrain(spec("shake", ""));
        WildBrain.Status free = new WildBrain.Status(false, false, true);
        // One-element arrays let the fake's suppliers read values the test changes later.
        boolean[] wet = {true};
        long[] now = {0};
        WildContext ctx = new WildContext(fake(MountHost.class, Map.of("gameTime", () -> now[0], "inWater", () -> wet[0],
                "onGround", () -> true)), fake(WorldQuery.class), fake(WildWorld.class),
                fake(WildActor.class), fake(EffectSink.class), fake(ServerRules.class), new Seq(0.0));
        // One wet observation, then five dry ones.
        brain.observe(ctx);
        wet[0] = false;
        for (int i = 0; i < 5; i++) brain.observe(ctx);
        assertFalse(brain.tryStart(ctx, free)); // five ticks dry: too soon; the look uses up the interval and a rest is rolled
        brain.observe(ctx);
        now[0] = 3;
        assertFalse(brain.tryStart(ctx, free)); // the reaction clock looks once in four ticks
        now[0] = 4;
        // At tick 4 the reaction clock looks, and after six dry observations shake starts.
        assertTrue(brain.tryStart(ctx, free));
        assertFalse(brain.memory().wet()); // the soaking is shaken off
    }
}

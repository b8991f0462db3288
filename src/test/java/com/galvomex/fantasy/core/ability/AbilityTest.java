/*
 * Exercises the ability layer: AbilityController press handling, cooldowns, resting windows,
 * triggers, crew seats and loadouts, the AbilitySyncText wire form, and AbilitySpec parsing
 * against the built-in AbilityRegistry. Move is a scriptable Ability whose answers each test sets
 * by field, and it records each active-tick countdown so window timing can be checked. slot wraps
 * a Move in an AbilitySpec, and ctx builds a context that varies only in client versus server
 * side. Each test builds its own controller, but within a test every assert depends on the calls
 * made before it.
 */
package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.Seq;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.move.MovementMode;
import com.galvomex.fantasy.core.port.*;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.*;

import static com.galvomex.fantasy.core.Fakes.fake;
import static com.galvomex.fantasy.core.ability.AbilityController.Activation.*;
import static com.galvomex.fantasy.core.ability.AbilityKey.*;
import static org.junit.jupiter.api.Assertions.*;

class AbilityTest {

    /** A move that accepts presses unless told not to, with an optional window and trigger. */
    static final class Move implements Ability {
        boolean accept = true, trigger, rests;
        int window;
        /**
         * Each onActiveTick appends its ticksLeft here, so a three-tick window leaves [2, 1, 0].
         */
        final List<Integer> left = new ArrayList<>();

        public boolean onActivate(AbilityContext ctx, EntityRef who) { return accept; }
        public boolean triggers(AbilityContext ctx) { return trigger; }
        public int activeTicks() { return window; }
        public boolean restsAfterWindow() { return rests; }
        public void onActiveTick(AbilityContext ctx, int ticksLeft) { left.add(ticksLeft); }
    }

    /**
     * A null key gives an empty Optional, so that slot can be reached only through its id or a
     * trigger, as spit and aura are.
     */
    static AbilitySpec slot(String id, AbilityKey key, int cooldown, Move move) {
        return new AbilitySpec(Id.fantasy(id), Optional.ofNullable(key), cooldown, move);
    }

    /**
     * Only the isClientSide answer differs between calls; each call also gets a fresh Seq and
     * ground movement.
     */
    static AbilityContext ctx(boolean client) {
        return new AbilityContext(fake(MountHost.class, Map.of("isClientSide", () -> client)), fake(WorldQuery.class),
                fake(EffectSink.class), fake(ServerRules.class), new Seq(), MovementMode.GROUND);
    }

    /**
     * a.json is the file name that prefixes parse errors, as the "a.json: id:" expectation below
     * shows.
     */
    static AbilitySpec parse(String json) {
        return AbilitySpec.parse(JsonObjectReader.root(JsonParser.parseString(json), "a.json"), AbilityRegistry.builtins());
    }

    @Test
    void pressesAnswerByLockCooldownAndVeto() {
        Move dash = new Move(), spit = new Move();
        dash.window = 3;
        dash.rests = true;
        spit.accept = false;
        // The boolean array lines up with the slots in list order, and true means unlocked: dash
        // and spit (indices 1 and 3) fire or refuse, while leap and roar answer LOCKED.
        AbilityController c = new AbilityController(List.of(slot("leap", ABILITY_1, 5, new Move()),
                slot("dash", ABILITY_1, 100, dash), slot("roar", ABILITY_2, 5, new Move()), slot("spit", null, 5, spit)),
                new boolean[]{false, true, false, true});
        AbilityContext ctx = ctx(false);
        // No slot carries ABILITY_3, so nothing can answer this press.
        assertEquals(NOT_BOUND, c.activate(ABILITY_3, ctx, null));
        assertEquals(LOCKED, c.activate(ABILITY_2, ctx, null));
        assertEquals(LOCKED, c.activate(Id.fantasy("leap"), ctx, null));
        // the unlocked slot answers even though a locked one with the key comes first
        assertEquals(FIRED, c.activate(ABILITY_1, ctx, null));
        // The second press of ABILITY_1 reaches dash again, which is now on its fresh 100-tick
        // cooldown.
        assertEquals(ON_COOLDOWN, c.activate(ABILITY_1, ctx, null));
        // spit is unlocked but has no key, so only its id reaches it, and its onActivate returning
        // false gives REFUSED.
        assertEquals(REFUSED, c.activate(Id.fantasy("spit"), ctx, null));
        // The first three ticks run dash's 3-tick window and record 2, 1, 0, and the cooldown
        // keeps counting through all four ticks.
        for (int i = 0; i < 4; i++) c.tick(ctx, List.of());
        assertEquals(List.of(2, 1, 0), dash.left);
        // The cooldown is 100 plus the 3 window ticks, 103 in all. Four ticks have passed, leaving
        // 99, and the fraction is what remains over that total.
        assertEquals(99 / 103f, c.cooldownFraction(ABILITY_1)); // a resting window adds to the cooldown
        assertTrue(c.shortenCooldown(Id.fantasy("dash"), 0.25)); // refunds round(24.75)
        // 99 less round(0.25 × 99 = 24.75) = 25 leaves 74.
        assertEquals(Map.of(Id.fantasy("dash"), 74), c.saveCooldowns());
        // Restored values are clamped to each slot's full cooldown: 9999 becomes dash's 103, while
        // leap's 3 stands and adds an entry even though leap never fired.
        c.restoreCooldowns(Map.of(Id.fantasy("dash"), 9999, Id.fantasy("leap"), 3));
        assertEquals(Map.of(Id.fantasy("dash"), 103, Id.fantasy("leap"), 3), c.saveCooldowns());
        // lockedFor finds the locked slot bound to ABILITY_2, which is roar.
        assertEquals("roar", c.lockedFor(ABILITY_2).orElseThrow().id().path());
        // a trigger fires on the server only; its window opens and ticks in the same tick
        Move aura = new Move();
        aura.trigger = true;
        aura.window = 2;
        // No lock array is passed, yet aura still fires below, so it is usable.
        AbilityController t = new AbilityController(List.of(slot("aura", null, 10, aura)));
        // On the client the trigger is ignored, and aura.left stays empty after this tick.
        t.tick(ctx(true), List.of());
        t.tick(ctx(false), List.of());
        // The server tick opens the 2-tick window and runs its first tick at once, which records
        // 1.
        assertEquals(List.of(1), aura.left);
    }

    @Test
    void crewSeatsKeepTheirOwnCooldownsAndLoadoutsCarryThem() {
        Move gun = new Move();
        // bite's 200 is the largest full cooldown in this list, and the crew restore below expects
        // that cap.
        AbilityController c = new AbilityController(List.of(slot("gun", ABILITY_1, 60, gun), slot("bite", null, 200, new Move())));
        AbilityContext ctx = ctx(false);
        // Firing by id with the seat name "left" charges a cooldown kept only for that seat.
        assertEquals(FIRED, c.activate(Id.fantasy("gun"), "left", ctx, null));
        assertEquals(ON_COOLDOWN, c.activate(Id.fantasy("gun"), "left", ctx, null));
        assertEquals(FIRED, c.activate(ABILITY_1, ctx, null)); // the slot's own cooldown is untouched
        // left's 500 is cut to 200, bite's cooldown, even though gun fired from that seat; tail's
        // 0 leaves no entry.
        c.restoreCrewCooldowns(Map.of("left", 500, "tail", 0));
        assertEquals(Map.of("left", 200), c.saveCrewCooldowns()); // capped at the longest full cooldown
        // another move list is refused; the same one with shorter cooldowns caps what runs
        assertFalse(c.applyLoadout(List.of(slot("bite", null, 1, new Move()), slot("gun", null, 1, gun)), new boolean[2]));
        // The loadout is accepted. left's 200 now exceeds the new largest cooldown of 50 and drops
        // to it, and gun's remaining 60 drops to its new 30.
        assertTrue(c.applyLoadout(List.of(slot("gun", ABILITY_1, 30, gun), slot("bite", null, 50, new Move())),
                new boolean[]{true, false}));
        assertEquals(List.of(Map.of("left", 50), Map.of(Id.fantasy("gun"), 30)), List.of(c.saveCrewCooldowns(), c.saveCooldowns()));
    }

    @Test
    void syncTextRoundTripsAndRejectsGarbage() {
        UUID who = new UUID(1, 2);
        // The string key holds a space and a '|', and the round trip shows that encode keeps such
        // keys intact for decode.
        var sync = new AbilityController.Sync(new int[]{0, 40}, Map.of("a b|c", 2), Map.of(0, who));
        // encode takes a leading 7 before the 1200 tick; Decoded carries only the tick and the
        // Sync.
        assertEquals(new AbilitySyncText.Decoded(1200, sync), AbilitySyncText.decode(AbilitySyncText.encode(7, 1200, sync)));
        // Each malformed text decodes to the shared EMPTY instance rather than throwing, and
        // assertSame checks that identity.
        for (String bad : List.of("7|1200|0,40|a|", "7|1|||0=nope", "1|2|3")) {
            assertSame(AbilitySyncText.Decoded.EMPTY, AbilitySyncText.decode(bad), bad);
        }
        // ticksSince subtracts the stored tick from the one given: 1250 − 1000 = 250.
        assertEquals(250, new AbilitySyncText.Decoded(1000, sync).ticksSince(1250));
    }

    @Test
    void slotEntriesParseAgainstTheRegistry() {
        // An unknown id fails with the file name, the field path and the list of ids the registry
        // knows.
        assertTrue(assertThrows(DefinitionException.class, () -> parse("{\"id\":\"nope\"}")).getMessage()
                .startsWith("a.json: id: unknown ability fantasy:nope (known: ["));
        AbilitySpec spec = parse("{\"id\":\"zone\",\"damage\":2,\"key\":\"ability_2\",\"unlock_level\":5,\"icon\":\"stick\"}");
        // key, unlock_level and icon come back wrapped as given.
        assertEquals(List.of(Optional.of(ABILITY_2), 5, Optional.of(Id.parse("stick"))), List.of(spec.key(), spec.unlockLevel(), spec.icon()));
        // every other built-in move loads from its defaults alone (a zone needs something to do)
        List<String> failing = new ArrayList<>();
        // Failures are collected rather than thrown, so a single run reports every built-in that
        // cannot load from its defaults.
        for (Id id : AbilityRegistry.builtins().ids()) {
            if (id.path().equals("zone")) continue;
            try { parse("{\"id\":\"" + id + "\"}"); } catch (RuntimeException e) { failing.add(e.getMessage()); }
        }
        assertEquals(List.of(), failing);
    }
}

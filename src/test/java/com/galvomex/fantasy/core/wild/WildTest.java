/*
 * Drives the wild-behaviour code with Step, a test kind registered as fantasy:step, whose switches
 * make a plan refuse or a tick throw. Specs are parsed from inline JSON under the file name
 * w.json, and each WildContext is built from fakes whose game time reads the static now and whose
 * random draws come from a Seq. The tests cover spec errors, the packed WildState and run pacing,
 * then a brain that picks by weight, rests, cools down, gets interrupted and retires a behaviour
 * that throws.
 */
package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.Seq;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.port.*;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import static com.galvomex.fantasy.core.Fakes.fake;
import static org.junit.jupiter.api.Assertions.*;

class WildTest {

    /** A test kind: plans a two-tick run unless told to refuse; may throw when ticked. */
    record Step(boolean refuse, boolean boom, boolean safe) implements WildBehavior {
        Step(JsonObjectReader r) {
            this(r.bool("refuse", false), r.bool("boom", false), r.bool("safe", false));
        }

        /**
         * Ignores the context and demand; a refusing Step returns empty, otherwise a run already
         * entered into phase 0 for two ticks.
         */
        public Optional<WildRun> plan(WildContext ctx, WildEntry entry, double demand) {
            WildRun run = new WildRun(entry);
            run.enter(0, 2);
            return refuse ? Optional.empty() : Optional.of(run);
        }

        /**
         * Returning true keeps the run going, so it ends once its phase is over; boom throws on
         * every tick.
         */
        public boolean tick(WildContext ctx, WildRun run) {
            if (boom) throw new IllegalStateException("boom");
            return !run.phaseOver();
        }

        public List<String> phases() { return List.of("go"); }

        public boolean tameSafe() { return safe; }
    }

    static final WildRegistry KINDS = new WildRegistry().register(Id.fantasy("step"), Step::new);

    static WildSpec spec(String json) {
        return WildSpec.parse(JsonObjectReader.root(JsonParser.parseString(json), "w.json"), KINDS);
    }

    static String fail(String json) {
        return assertThrows(DefinitionException.class, () -> spec(json)).getMessage();
    }

    /**
     * Static so the fake host's gameTime supplier sees each value a test assigns.
     */
    static long now;

    static WildContext ctx(double... draws) {
        return new WildContext(fake(MountHost.class, Map.of("gameTime", () -> now)), fake(WorldQuery.class),
                fake(WildWorld.class), fake(WildActor.class), fake(EffectSink.class), fake(ServerRules.class), new Seq(draws));
    }

    @Test
    void specReadsEntriesAndNamesEachFault() {
        // A single cooldown number reads as a fixed range of that value.
        assertEquals(IntRange.of(100), spec("{\"behaviors\":[{\"name\":\"a\",\"kind\":\"step\",\"cooldown\":100}]}").entry("a").orElseThrow().cooldown());
        assertEquals("w.json: behaviors[0].kind: unknown wild behaviour kind fantasy:fly (known: [fantasy:step])",
                fail("{\"behaviors\":[{\"name\":\"a\",\"kind\":\"fly\"}]}"));
        assertEquals("w.json: behaviors[1].name: behaviour 'a' is listed twice",
                fail("{\"behaviors\":[{\"name\":\"a\",\"kind\":\"step\"},{\"name\":\"a\",\"kind\":\"step\"}]}"));
        // Step is tame-safe only when safe is set, so tame without safe is refused.
        assertEquals("w.json: behaviors[0].tame: a tame mount can't do fantasy:step behaviours (they wander off or change the world)",
                fail("{\"behaviors\":[{\"name\":\"a\",\"kind\":\"step\",\"tame\":true}]}"));
        assertEquals("w.json: rest: must be between 20 and 72000 but was [10, 40]", fail("{\"rest\":[10,40]}"));
        assertEquals("w.json: behaviors[0].when.min_light: is above max_light",
                fail("{\"behaviors\":[{\"name\":\"a\",\"kind\":\"step\",\"when\":{\"min_light\":9,\"max_light\":3}}]}"));
        WildEntry e = spec("{\"behaviors\":[{\"name\":\"a\",\"kind\":\"step\",\"safe\":true,\"tame\":true}]}").entry(0).orElseThrow();
        assertFalse(e.allows(true, true)); // a tame baby needs babies too
    }

    @Test
    void stateRegisterPacksAndClocksWrap() {
        assertEquals(new WildState(2, 3, true, 5), WildState.decode(new WildState(2, 3, true, 5).encode()));
        // Encoding with index -1 keeps only the last field, 7; the phase and flag are dropped.
        assertEquals(new WildState(-1, 0, false, 7), WildState.decode(WildState.encode(-1, 9, true, 7))); // nothing runs
        assertEquals(WildState.NONE, WildState.decode(0x2000 | 0x41)); // index 64 is nothing running
        assertThrows(IllegalArgumentException.class, () -> new WildState(0, 32, false, 0));
        // A negative game time still counts as dawn.
        assertTrue(WildConditions.Time.DAWN.holds(-500, false));
        WildRun half = new WildRun(spec("{\"behaviors\":[{\"name\":\"a\",\"kind\":\"step\"}]}").entry(0).orElseThrow(), 0.5);
        // At pace 0.5, 100 halves to 50, but short lengths are held back: 15 gives 10 and 8 stays
        // 8; a negative length gives 0.
        assertEquals(List.of(50, 10, 8, 0), List.of(half.paced(100), half.paced(15), half.paced(8), half.paced(-3)));
    }

    @Test
    void brainRestsPicksByWeightAndCoolsDown() {
        WildBrain brain = new WildBrain(spec("{\"rest\":20,\"behaviors\":[{\"name\":\"walk\",\"kind\":\"step\",\"weight\":3,"
                + "\"cooldown\":100},{\"name\":\"nap\",\"kind\":\"step\",\"refuse\":true,\"cooldown\":400}]}"));
        WildBrain.Status free = new WildBrain.Status(false, false, true);
        now = 0;
        // At time 0 nothing starts and the first rest is rolled; the next two calls show it ends
        // at 20.
        assertFalse(brain.tryStart(ctx(), free)); // rolls the first rest
        assertFalse(brain.mayStart(19, false, false));
        assertTrue(brain.mayStart(20, false, false));
        // Draws 0.8 then 0.0: 0.8 times total weight 4 is 3.2, past walk's 3, so nap comes up
        // first and refuses.
        now = 20;
        // weights 3 and 1: point 3 chooses nap, which refuses; the next attempt plans walk
        assertTrue(brain.tryStart(ctx(0.8, 0.0), free));
        assertEquals(new WildState(0, 0, false, 1), brain.state());
        assertTrue(brain.tick(ctx(), free));
        assertTrue(brain.tick(ctx(), free));
        assertFalse(brain.tick(ctx(), free)); // two ticks of phase, then over
        assertEquals(new WildBrain.Outcome("walk", false, false, 20, null), brain.last().orElseThrow());
        // both are cooling down: walk until 120, nap (refused) until 20 + 400 / 2
        now = 40;
        assertFalse(brain.tryStart(ctx(), free));
        // At 220 both are ready and draw 0.0 falls in walk's weight.
        now = 220;
        assertTrue(brain.tryStart(ctx(0.0), free));
        assertEquals("walk", brain.run().orElseThrow().entry().name());
        // a mount that stops being free is interrupted
        assertFalse(brain.tick(ctx(), new WildBrain.Status(false, false, false)));
        // Ticking with the third status flag false ends the run and records the outcome as
        // interrupted.
        assertTrue(brain.last().orElseThrow().interrupted());
        // check lists each reason the named behaviour can't start, one message per reason.
        assertEquals(List.of("the mount isn't free (ridden, led or busy)", "a tame mount doesn't do it"),
                brain.check(ctx(), "walk", new WildBrain.Status(true, false, false)));
    }

    @Test
    void aThrowingBehaviourIsRetiredAndReported() {
        WildBrain brain = new WildBrain(spec("{\"rest\":20,\"behaviors\":[{\"name\":\"bad\",\"kind\":\"step\",\"boom\":true}]}"));
        WildBrain.Status free = new WildBrain.Status(false, false, true);
        now = 0;
        // force starts it at once; the first tick throws, and tick returns false instead of
        // passing the exception on.
        assertTrue(brain.force(ctx(), "bad", 1, free).isPresent());
        assertFalse(brain.tick(ctx(), free));
        assertEquals(Optional.of("java.lang.IllegalStateException: boom"), brain.failure());
        // takeFailures hands over the one recorded failure.
        assertEquals(1, brain.takeFailures().size());
        now = 100_000; // never picked again, whatever the clock
        brain.tryStart(ctx(), free);
        assertFalse(brain.tryStart(ctx(), free));
        assertEquals(List.of("it failed earlier and was retired"), brain.check(ctx(), "bad", free));
        // Once retired, force also refuses it.
        assertTrue(brain.force(ctx(), "bad", 1, free).isEmpty());
    }
}

/*
 * Unit tests for taming: specs read from JSON or built directly, food lookup, feeding outcomes,
 * temper rides, challenge and underwater progress, item attempts, and timed gift offers. Each
 * method's block is allowed only with that method, and the constructor enforces the same pairing.
 * Randomness comes from Seq with fixed draws, so TAMED, BUCKED and attempt results are
 * deterministic.
 */
package com.galvomex.fantasy.core.taming;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.IdRef;
import com.galvomex.fantasy.core.Seq;
import com.galvomex.fantasy.core.json.DefinitionException;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class TamingTest {

    static TamingSpec read(String json) {
        return TamingSpec.read(JsonObjectReader.root(JsonParser.parseString(json), "t.json"));
    }

    static String fail(String json) {
        return assertThrows(DefinitionException.class, () -> read(json)).getMessage();
    }

    @Test
    void specReadsOnlyItsMethodsBlock() {
        // An empty object defaults to the temper method.
        assertEquals(TamingSpec.Method.TEMPER, read("{}").method());
        // A block belonging to another method is refused, not ignored.
        assertEquals("t.json: item: is only used with \"method\": \"item\"",
                fail("{\"method\":\"temper\",\"item\":{\"id\":\"apple\"}}"));
        assertEquals("t.json: item: is required", fail("{\"method\":\"item\"}"));
        assertEquals("t.json: challenge.count: is required",
                fail("{\"method\":\"challenge\",\"challenge\":{\"item\":\"apple\"}}"));
        // or_ride is valid only together with then_ride.
        assertEquals("t.json: challenge.or_ride: needs then_ride",
                fail("{\"method\":\"challenge\",\"challenge\":{\"item\":\"apple\",\"count\":2,\"or_ride\":true}}"));
        assertEquals("t.json: item.chance: must be greater than 0",
                fail("{\"method\":\"item\",\"item\":{\"id\":\"apple\",\"chance\":0}}"));
        // An empty ride_underwater block falls back to 15 seconds.
        assertEquals(15, read("{\"method\":\"ride_underwater\",\"ride_underwater\":{}}").underwaterSeconds());
        // "#wheat" and "#minecraft:wheat" name the same tag, so the second entry is a duplicate.
        assertEquals("t.json: foods.#minecraft:wheat: duplicate food #minecraft:wheat",
                fail("{\"foods\":{\"#wheat\":{},\"#minecraft:wheat\":{}}}"));
        // the constructor holds the same if-and-only-if rules
        assertThrows(IllegalArgumentException.class, () -> new TamingSpec(TamingSpec.Method.RIDE_UNDERWATER, 100,
                FoodTable.EMPTY, Optional.empty(), Optional.empty()));
        // Both of these method and argument pairings are refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new TamingSpec(TamingSpec.Method.TEMPER, 0,
                FoodTable.EMPTY, Optional.empty(), Optional.empty()));
    }

    @Test
    void ridingTamesPerChallengeFlags() {
        IdRef apple = IdRef.parse("apple");
        TamingSpec thenRide = new TamingSpec(TamingSpec.Method.CHALLENGE, 100, FoodTable.EMPTY, Optional.empty(),
                Optional.of(new ChallengeSpec(apple, 5, true, true)));
        // With then_ride, riding tames only once progress reaches the count of 5, and the no-armor
        // rule applies only before that.
        assertFalse(thenRide.tamedByRiding(4));
        assertTrue(thenRide.tamedByRiding(5));
        assertTrue(thenRide.ridingAsksNoArmor(4));
        assertFalse(thenRide.ridingAsksNoArmor(5));
        assertTrue(thenRide.challengeOpen(4));
        TamingSpec orRide = new TamingSpec(TamingSpec.Method.CHALLENGE, 100, FoodTable.EMPTY, Optional.empty(),
                Optional.of(new ChallengeSpec(apple, 5, false, true, true)));
        // With or_ride, riding tames at any progress, even 0.
        assertTrue(orRide.tamedByRiding(0));
        TamingSpec noRide = new TamingSpec(TamingSpec.Method.CHALLENGE, 100, FoodTable.EMPTY, Optional.empty(),
                Optional.of(new ChallengeSpec(apple, 5, false)));
        assertFalse(noRide.tamedByRiding(99));
        // Temper taming tames by riding, NONE never does, and temper has no open challenge.
        assertTrue(read("{}").tamedByRiding(0));
        assertFalse(TamingSpec.NONE.tamedByRiding(0));
        assertFalse(read("{}").challengeOpen(0));
    }

    @Test
    void takesFoodsTamingItemAndChallengeItem() {
        TamingSpec spec = read("{\"method\":\"item\",\"item\":{\"id\":\"#minecraft:fishes\",\"chance\":0.5},"
                + "\"foods\":{\"#minecraft:flowers\":{\"heal\":1},\"minecraft:poppy\":{\"heal\":9},\"#minecraft:red\":{\"heal\":3}}}");
        Id poppy = Id.parse("poppy");
        // an exact id beats any tag, wherever it stood
        assertEquals(9f, spec.foods().find(poppy, t -> true).orElseThrow().heal());
        // between tags, the first in order wins
        assertEquals(1f, spec.foods().find(Id.parse("rose"), t -> true).orElseThrow().heal());
        // The predicate says which tags the item carries, so only the "red" entry matches here.
        assertEquals(3f, spec.foods().find(Id.parse("rose"), t -> t.path().equals("red")).orElseThrow().heal());
        // takes also checks the taming item's tag, yet a tag used only for taming is no food.
        assertTrue(spec.takes(Id.parse("cod"), t -> t.path().equals("fishes")));
        assertFalse(spec.takes(Id.parse("cod"), t -> false));
        assertTrue(spec.foods().find(Id.parse("cod"), t -> t.path().equals("fishes")).isEmpty());
    }

    @Test
    void feedingAppliesOnlyWhatTheAnimalNeeds() {
        TamingSpec temper = read("{}");
        // The hay's effect fields line up with the heal, growth, temper and love of the outcome
        // view.
        FoodEffect hay = new FoodEffect(2, 100, 10, true);
        // tame healthy adult not in love: love, and temper rides along with it
        assertEquals(new FoodOutcomeView(0, 0, 10, true),
                view(Feeding.feed(temper, hay, new FeedState(true, 0, false, 20, 20, 0))));
        // tame adult already in love at full health: temper alone is no reason for a tame animal
        assertSame(FeedOutcome.NONE, Feeding.feed(temper, hay, new FeedState(true, 0, true, 20, 20, 0)));
        // The empty outcome does not consume the food.
        assertFalse(FeedOutcome.NONE.consumed());
        // wild hurt baby: heal, growth, temper cut at the ceiling; no love (not tame)
        assertEquals(new FoodOutcomeView(2, 100, 5, false),
                view(Feeding.feed(temper, hay, new FeedState(false, -50, false, 10, 20, 95))));
        // wild animal at the ceiling, healthy adult: nothing
        assertSame(FeedOutcome.NONE, Feeding.feed(temper, hay, new FeedState(false, 0, false, 20, 20, 100)));
        // love needs age exactly 0
        assertFalse(Feeding.feed(temper, hay, new FeedState(true, 10, false, 10, 20, 0)).startLove());
        // challenge taming: temper only once riding tames at the given progress
        TamingSpec challenge = read("{\"method\":\"challenge\",\"challenge\":{\"item\":\"apple\",\"count\":3,\"then_ride\":true}}");
        FoodEffect treat = new FoodEffect(0, 0, 7, false);
        FeedState wild = new FeedState(false, 0, false, 20, 20, 0);
        // Progress 2 is below the count of 3, so nothing applies; at 3 the temper of 7 applies and
        // the food is consumed.
        assertSame(FeedOutcome.NONE, Feeding.feed(challenge, treat, wild, 2));
        assertEquals(7, Feeding.feed(challenge, treat, wild, 3).temperDelta());
        assertTrue(Feeding.feed(challenge, treat, wild, 3).consumed());
    }

    /**
     * Gathers the outcome's fields so a whole outcome compares in one assertion.
     */
    record FoodOutcomeView(float heal, int growth, int temper, boolean love) {}

    static FoodOutcomeView view(FeedOutcome o) {
        return new FoodOutcomeView(o.heal(), o.growth(), o.temperDelta(), o.startLove());
    }

    @Test
    void temperRideResolvesAndBucksBuildTemper() {
        // one tick in 50 resolves: 0.019*50 -> 0 resolves, 0.02*50 -> 1 continues
        assertEquals(TemperTaming.RideResult.CONTINUE, TemperTaming.tick(99, 100, new Seq(0.02)));
        // The first draw 0.0 triggers a resolve, and with temper 30 of 100 the second draw 0.29
        // tames while 0.30 bucks.
        assertEquals(TemperTaming.RideResult.TAMED, TemperTaming.tick(30, 100, new Seq(0.0, 0.29)));
        assertEquals(TemperTaming.RideResult.BUCKED, TemperTaming.tick(30, 100, new Seq(0.0, 0.30)));
        Seq none = new Seq();
        // A maximum of 0 bucks at once, without drawing.
        assertEquals(TemperTaming.RideResult.BUCKED, TemperTaming.resolve(5, 0, none));
        assertEquals(0, none.taken);
        assertThrows(IllegalArgumentException.class, () -> TemperTaming.tick(1, 1, 0, none));
        // The result is capped at the maximum of 100.
        assertEquals(100, TemperTaming.temperAfterBuck(98, 100));
        assertEquals(10, TemperTaming.temperAfterBuck(0, 100, 2));
        // A positive gain never scales below 1, even with a tiny or negative factor, while a zero
        // gain stays 0.
        assertEquals(1, TemperTaming.scaledGain(5, 0.05));
        assertEquals(1, TemperTaming.scaledGain(5, -3));
        assertEquals(0, TemperTaming.scaledGain(0, 2));
    }

    @Test
    void challengeAndUnderwaterProgress() {
        ChallengeSpec spec = new ChallengeSpec(IdRef.parse("apple"), 5, true);
        // With armor worn, the offer is rejected, and the progress of 7 is reported clamped to the
        // count of 5.
        assertEquals(new ChallengeProgress.Step(ChallengeProgress.Status.REJECTED_ARMOR, 5, 0),
                ChallengeProgress.offer(spec, 7, true));
        assertFalse(ChallengeProgress.offer(spec, 1, true).accepted());
        // Negative progress counts as 0, so one offer gives 1 done and 4 remaining.
        assertEquals(new ChallengeProgress.Step(ChallengeProgress.Status.PROGRESS, 1, 4),
                ChallengeProgress.offer(spec, -2, false));
        assertEquals(new ChallengeProgress.Step(ChallengeProgress.Status.COMPLETED, 5, 0),
                ChallengeProgress.offer(spec, 4, false));
        assertEquals(ChallengeProgress.Status.COMPLETED, ChallengeProgress.offer(spec, 5, false).status());
        // or_ride without then_ride is refused here as well.
        assertThrows(IllegalArgumentException.class, () -> new ChallengeSpec(IdRef.parse("apple"), 1, false, false, true));

        assertEquals(new UnderwaterRideTaming.Step(UnderwaterRideTaming.Result.THROWN, 0),
                UnderwaterRideTaming.tick(40, 100, false, false, true));
        // surfacing pauses even without air
        assertEquals(new UnderwaterRideTaming.Step(UnderwaterRideTaming.Result.CONTINUE, 40),
                UnderwaterRideTaming.tick(40, 100, true, false, false));
        assertEquals(UnderwaterRideTaming.Result.THROWN, UnderwaterRideTaming.tick(40, 100, true, true, false).result());
        // One more tick from 99 reaches the goal and reports 100.
        assertEquals(new UnderwaterRideTaming.Step(UnderwaterRideTaming.Result.TAMED, 100),
                UnderwaterRideTaming.tick(99, 100, true, true, true));
        assertEquals(UnderwaterRideTaming.Result.PROGRESS, UnderwaterRideTaming.tick(0, 100, true, true, true).result());
    }

    @Test
    void itemAttemptScalesChanceAndGiftOffersExpire() {
        ItemTamingSpec item = new ItemTamingSpec(IdRef.parse("apple"), 0.4);
        // 0.99 succeeds once the chance is scaled by 3; a factor of -1 fails even a 0.0 draw; a
        // draw of 0.4 against chance 0.4 fails, so success needs a draw strictly below.
        assertTrue(item.attempt(new Seq(0.99), 3));
        assertFalse(item.attempt(new Seq(0.0), -1));
        assertFalse(item.attempt(new Seq(0.4)));
        assertThrows(IllegalArgumentException.class, () -> new ItemTamingSpec(IdRef.parse("apple"), Double.NaN));

        UUID who = UUID.randomUUID();
        // An offer made at 100 ends at 1300, 1200 ticks later, which is the 60 seconds shown at 20
        // ticks each.
        GiftOffer offer = GiftOffer.madeAt(who, 100);
        assertFalse(offer.endedBy(1299));
        assertTrue(offer.endedBy(1300));
        assertEquals(60, offer.secondsLeft(100));
        assertEquals(1, offer.secondsLeft(1299));
        // Seconds are rounded up: 21 ticks left count as 2 seconds, and 1 tick as 1.
        assertEquals(2, offer.secondsLeft(1279));
        assertEquals(0, offer.secondsLeft(2000));
        // encode and decode round-trip; a non-numeric part, a missing separator, or a number too
        // long to parse decode to empty.
        assertEquals(Optional.of(offer), GiftOffer.decode(offer.encode()));
        assertEquals(Optional.empty(), GiftOffer.decode(who + ";x"));
        assertEquals(Optional.empty(), GiftOffer.decode("nope"));
        assertEquals(Optional.empty(), GiftOffer.decode(who + ";1" + "0".repeat(40)));
    }
}

/*
 * Covers MountFacts, which derives traits, rarity, flight time and seat counts from movement,
 * spawn and seat specs. Also covers RiderJournal, which records what a rider learns about each
 * mount. The journal merges repeated entries for a mount, cleans stored values and caps the number
 * of entries. move and spawn build specs from inline JSON.
 */
package com.galvomex.fantasy.core.encyclopedia;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.encyclopedia.MountFacts.Trait;
import com.galvomex.fantasy.core.encyclopedia.RiderJournal.Milestone;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.move.MovementSpec;
import com.galvomex.fantasy.core.seat.SeatLayout;
import com.galvomex.fantasy.core.spawn.SpawnSpec;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class EncyclopediaTest {

    static final Id A = Id.fantasy("a"), B = Id.fantasy("b");

    static MovementSpec move(String json) {
        return MovementSpec.parse(JsonObjectReader.root(JsonParser.parseString(json), "m.json"));
    }

    static Optional<SpawnSpec> spawn(int weight, double chance) {
        return Optional.of(SpawnSpec.parse(A, JsonParser.parseString(
                "{\"biomes\":\"plains\",\"weight\":" + weight + ",\"extra_chance\":" + chance + "}")));
    }

    @Test
    void factsFollowTheMovementSpawnAndSeats() {
        // A surface climb yields both walls and ceilings, and air_jumps 1 adds AIR_JUMPS.
        assertEquals(EnumSet.of(Trait.GLIDES, Trait.SWIMS_UNDERWATER, Trait.WALKS_ON_LAVA, Trait.CLIMBS_WALLS,
                        Trait.WALKS_ON_CEILINGS, Trait.AIR_JUMPS),
                MountFacts.traits(move("{\"flight\":{\"mode\":\"glide\"},\"swim\":{\"mode\":\"underwater\"},"
                        + "\"lava\":{\"mode\":\"walk\"},\"climb\":{\"style\":\"surface\"},"
                        + "\"ground\":{\"air_jumps\":1,\"charged_jump\":true}}")));
        // a charged jump shows only on a mount that cannot fly; upright climbers skip ceilings
        assertEquals(EnumSet.of(Trait.CLIMBS_WALLS, Trait.CHARGED_JUMP, Trait.WALKS_ON_WATER, Trait.SWIMS_IN_LAVA),
                MountFacts.traits(move("{\"climb\":{\"ceilings\":true},\"lava\":{},"
                        + "\"ground\":{\"charged_jump\":true,\"walk_on_water\":true}}")));
        // Weight 0 is NEVER even with a chance of 1.
        assertEquals(MountFacts.Rarity.VERY_RARE, MountFacts.rarity(spawn(2, 0.1)));
        assertEquals(MountFacts.Rarity.RARE, MountFacts.rarity(spawn(1, 0.25)));
        assertEquals(MountFacts.Rarity.UNCOMMON, MountFacts.rarity(spawn(1, 1)));
        assertEquals(MountFacts.Rarity.NEVER, MountFacts.rarity(spawn(0, 1)));
        // 200 / 0.5 = 400 ticks, which the expected 20.0 shows at 20 ticks a second.
        assertEquals(Optional.of(20.0), MountFacts.flightSeconds(
                move("{\"flight\":{\"stamina\":{\"max\":200,\"drain_per_tick\":0.5}}}")));
        // A drain of zero gives no flight time.
        assertEquals(Optional.empty(), MountFacts.flightSeconds(move("{\"flight\":{\"stamina\":{\"drain_per_tick\":0}}}")));
        SeatLayout layout = SeatLayout.parse(A, JsonParser.parseString("{\"seats\":[{\"id\":\"d\",\"pos\":[0,1,0],\"role\":\"driver\"},"
                + "{\"id\":\"b\",\"pos\":[0,1,-1]},{\"id\":\"g\",\"pos\":[0,1,-2],\"role\":\"gunner\",\"ability\":\"spit\"}]}"));
        // There is one seat of each kind: the driver, a seat with no role, and the gunner.
        assertEquals(new MountFacts.Seats(1, 1, 1), MountFacts.seats(Optional.of(layout)));
    }

    @Test
    void journalRecordsOnceAndMarksNews() {
        RiderJournal j = new RiderJournal();
        // Discovering a mount for the first time returns true.
        assertTrue(j.discover(A, 10));
        assertTrue(j.witness(A, "grazes", 11));
        assertFalse(j.witness(A, "grazes", 11));
        // A 33-character habit is refused.
        assertFalse(j.witness(A, "x".repeat(33), 11));
        assertFalse(j.entry(A).orElseThrow().seen()); // news makes the page unread
        // mastery implies taming and is never dated before discovery
        assertTrue(j.markMastered(A, 3));
        RiderJournal.Entry a = j.entry(A).orElseThrow();
        assertTrue(a.tamed());
        assertEquals(OptionalLong.of(10), a.masteredOn());
        // A mount never discovered can still be sighted as shiny.
        assertTrue(j.sightShiny(B, 5));
    }

    @Test
    void storedEntriesNormaliseAndMerge() {
        RiderJournal.Entry e = new RiderJournal.Entry(A, -5, false, true, Arrays.asList("a", "", null, "a", "b"),
                OptionalLong.of(-1), OptionalLong.of(7));
        // The stored day -5 comes out as 0.
        assertEquals(0, e.day());
        assertTrue(e.tamed());
        // Blanks, null and repeats are dropped, and first-seen order is kept.
        assertEquals(List.of("a", "b"), e.habits());
        RiderJournal.Entry other = new RiderJournal.Entry(A, 3, false, false, List.of("c", "a"), OptionalLong.empty(),
                OptionalLong.of(2));
        RiderJournal.Entry merged = e.mergedWith(other);
        assertEquals(List.of("a", "b", "c"), merged.habits());
        assertFalse(merged.seen());
        // The mastery date comes out as 2, the earlier of 7 and 2.
        assertEquals(OptionalLong.of(2), merged.masteredOn());
        RiderJournal j = RiderJournal.of(List.of(e, new RiderJournal.Entry(B, 1, false, false), other));
        // of merges both A entries and keeps A before B.
        assertEquals(List.of(A, B), j.entries().stream().map(RiderJournal.Entry::mount).toList());
        assertEquals(merged, j.entry(A).orElseThrow());
        // Equality depends on entry order.
        assertNotEquals(j, RiderJournal.of(List.of(new RiderJournal.Entry(B, 1, false, false), merged)));
        // The counts 8 and 8 reach ALL, and 12 and 0 reach TEN.
        assertEquals(List.of(Milestone.FIRST, Milestone.ALL), RiderJournal.milestones(8, 8));
        assertEquals(List.of(Milestone.FIRST, Milestone.TEN), RiderJournal.milestones(12, 0));
    }

    @Test
    void journalIsCapped() {
        List<RiderJournal.Entry> many = new ArrayList<>();
        // This adds MAX_ENTRIES + 1 distinct mounts, then a tamed repeat of m0.
        for (int i = 0; i <= RiderJournal.MAX_ENTRIES; i++) many.add(new RiderJournal.Entry(Id.fantasy("m" + i), 0, false, false));
        many.add(new RiderJournal.Entry(Id.fantasy("m0"), 0, true, false));
        RiderJournal j = RiderJournal.of(many);
        assertEquals(RiderJournal.MAX_ENTRIES, j.entries().size());
        // Once the journal is full, a new mount is refused.
        assertFalse(j.markTamed(B, 0));
        assertTrue(j.entry(Id.fantasy("m0")).orElseThrow().tamed()); // repeats still merge when full
    }
}

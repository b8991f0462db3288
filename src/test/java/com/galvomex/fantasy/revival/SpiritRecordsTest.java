/*
 * Checks how the revival ledger loads, saves and edits its records and tombstones, and the limits
 * a revival notice applies. Helpers build record, place and root compounds, so each test can write
 * damaged or partial save data directly. A ledger is loaded from that data, queried and edited,
 * then written and read back, so each test shows which keys survive a save. The last test checks
 * how a notice cuts or blanks its strings and when it counts as located.
 */
package com.galvomex.fantasy.revival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_4844;
import org.junit.jupiter.api.Test;

/** The revival ledger's save rules (damaged entries, unknown keys, keys written only when set) and a notice's limits. */
class SpiritRecordsTest {

    /**
     * One owner shared by all records, since a record without an owner is dropped.
     */
    private static final UUID OWNER = new UUID(9, 9);

    /**
     * Builds a record whose Mount and Owner are stored as UUID int arrays; null arguments and save
     * false leave those keys out entirely.
     */
    private static class_2487 entry(UUID mount, UUID owner, boolean save) {
        class_2487 tag = new class_2487();
        if (mount != null) tag.method_10539("Mount", class_4844.method_26275(mount));
        if (owner != null) tag.method_10539("Owner", class_4844.method_26275(owner));
        if (save) tag.method_10566("Save", new class_2487());
        return tag;
    }

    /**
     * A place with only a dimension and an X, enough to tell one place from another by its
     * dimension.
     */
    private static class_2487 place(String dimension, double x) {
        class_2487 p = new class_2487();
        p.method_10582("Dimension", dimension);
        p.method_10549("X", x);
        return p;
    }

    /**
     * The two top-level lists the ledger expects; the tests add other keys beside them.
     */
    private static class_2487 root(class_2499 records, class_2499 tombstones) {
        class_2487 root = new class_2487();
        root.method_10566("Records", records);
        root.method_10566("Tombstones", tombstones);
        return root;
    }

    @Test
    void aDamagedLedgerKeepsWhatItCanReadAndCarriesUnknownKeys() {
        UUID a = new UUID(1, 1), b = new UUID(2, 2), c = new UUID(3, 3), d = new UUID(4, 4);
        class_2499 records = new class_2499();
        class_2487 first = entry(a, OWNER, true);
        first.method_10582("Name", "first");
        records.add(first);
        class_2487 second = entry(a, OWNER, true);                // a repeated mount keeps the later record
        second.method_10582("Name", "second");
        second.method_10582("State", "ghostly");                  // anything but "spirit" reads as downed
        second.method_10566("Fell", place("minecraft:overworld", 5));
        second.method_10582("Extra", "from a newer build");
        records.add(second);
        records.add(entry(b, OWNER, false));                      // no saved body: dropped
        records.add(entry(c, null, true));                        // no owner: dropped
        class_2487 oddId = entry(null, OWNER, true);
        oddId.method_10539("Mount", new int[] {1, 2, 3});         // not a four-int id: dropped
        records.add(oddId);
        class_2499 stones = new class_2499();
        class_2487 stone = new class_2487();
        stone.method_10539("Mount", class_4844.method_26275(d));
        stone.method_10582("Note", "kept");
        stones.add(stone);
        stones.add(new class_2487());                             // a tombstone without a mount: dropped
        class_2487 root = root(records, stones);
        root.method_10582("Future", "kept too");

        // Of five records only the two for mount a are readable, and the later one replaces the
        // earlier.
        SpiritRecords ledger = SpiritRecords.loadForTests(root);
        SpiritRecords.Entry read = ledger.find(a).orElseThrow();
        assertEquals("second", read.name());
        assertEquals(SpiritRecords.State.DOWNED, read.state());
        // No Type key was written, so the type reads as an empty string.
        assertEquals("", read.type());
        // Only Fell was written, not Spot, so the spot stays unknown.
        assertFalse(read.spot().known());
        assertTrue(read.spirit().isEmpty());
        // One entry remains, since both records for a collapse into one and the other three are
        // dropped.
        assertEquals(1, ledger.all().size());
        // Missing Life, Time and Gone read as 0, 0 and false.
        SpiritRecords.Tombstone tomb = ledger.tombstone(d).orElseThrow();
        assertEquals(0, tomb.life());
        assertEquals(0L, tomb.time());
        assertFalse(tomb.gone());

        // After a save and reload, unknown keys survive at every level: Future in the root, Extra
        // in the record and Note in the tombstone.
        class_2487 again = SpiritRecords.roundTripForTests(ledger).tagForTests();
        assertEquals("kept too", again.method_68564("Future", null));
        class_2487 written = (class_2487) ((class_2499) again.method_10580("Records")).get(0);
        assertEquals("from a newer build", written.method_68564("Extra", null));
        // The unrecognized state ghostly is written back as downed, the state it was read as.
        assertEquals("downed", written.method_68564("State", null));
        assertEquals("kept", ((class_2487) ((class_2499) again.method_10580("Tombstones")).get(0)).method_68564("Note", null));
    }

    @Test
    void clearedFieldsAndReplacedTombstonesLeaveNoStaleCopy() {
        UUID mount = new UUID(5, 5), spirit = new UUID(6, 6);
        class_2499 records = new class_2499();
        class_2487 tag = entry(mount, OWNER, true);
        tag.method_10582("State", "spirit");
        tag.method_10539("Spirit", class_4844.method_26275(spirit));
        tag.method_10566("Fell", place("minecraft:overworld", 1));
        // Both Fell and Spot are set, with different dimensions, so where() shows which one it
        // prefers.
        tag.method_10566("Spot", place("minecraft:the_nether", 2));
        records.add(tag);
        class_2499 stones = new class_2499();
        class_2487 stone = entry(mount, null, false);
        // Gone, Life and Note are set here, so the replacement tombstone below can show that none
        // of them carries over.
        stone.method_10556("Gone", true);
        stone.method_10569("Life", 4);
        stone.method_10582("Note", "old");
        stones.add(stone);
        SpiritRecords ledger = SpiritRecords.loadForTests(root(records, stones));

        SpiritRecords.Entry entry = ledger.find(mount).orElseThrow();
        // A spirit with a known spot waits there; without one, where it fell.
        assertEquals("minecraft:the_nether", entry.where().dimension());
        // Entry fields are assigned directly; clearing the spot makes where() fall back to the
        // place it fell.
        entry.spot = SpiritRecords.Place.NOWHERE;
        assertEquals("minecraft:overworld", entry.where().dimension());
        // Opening again hands back the same record, untouched.
        assertSame(entry, ledger.open(mount));
        assertEquals(SpiritRecords.State.SPIRIT, entry.state());

        // Clearing the spirit must also drop the saved Spirit key, so the reloaded entry has no
        // spirit.
        entry.spirit = null;
        assertTrue(SpiritRecords.roundTripForTests(ledger).find(mount).orElseThrow().spirit().isEmpty());

        // Closing removes the live record and replaces the old tombstone: life becomes 7, gone is
        // false and the old Note is gone.
        ledger.close(mount, 7, 100L, true, false);
        assertTrue(ledger.find(mount).isEmpty());
        SpiritRecords back = SpiritRecords.roundTripForTests(ledger);
        SpiritRecords.Tombstone tomb = back.tombstone(mount).orElseThrow();
        assertEquals(7, tomb.life());
        assertFalse(tomb.gone());
        assertFalse(tomb.kept().method_10545("Note"));

        // Forgetting drops only tombstones strictly older than the time given.
        back.forgetTombstonesBefore(100L);
        // The tombstone's time is 100 from the close, so forgetting before 100 keeps it and
        // forgetting before 101 drops it.
        assertTrue(back.tombstone(mount).isPresent());
        back.forgetTombstonesBefore(101L);
        assertTrue(back.tombstone(mount).isEmpty());
    }

    @Test
    void noticesAreCutToWhatTheWireCarries() {
        UUID mount = new UUID(8, 8);
        // An 80-character name is cut to 64, while a 257-character type is blanked rather than
        // cut.
        RevivalNotice longOne = new RevivalNotice(mount, "n".repeat(80), "t".repeat(257), RevivalNotice.State.DOWNED,
                "minecraft:overworld", 0, 0, 0, 0L, 0, 0);
        assertEquals(64, longOne.name().length());
        assertEquals("", longOne.type());
        // A downed notice with a dimension counts as located.
        assertTrue(longOne.located());
        // Null name and type become empty strings, and a null dimension leaves the notice
        // unlocated.
        RevivalNotice nulls = new RevivalNotice(mount, null, null, RevivalNotice.State.SPIRIT, null, 0, 0, 0, 0L, 0, 0);
        assertEquals("", nulls.name());
        assertFalse(nulls.located());
        // A pending notice is never located, even when it has a dimension.
        assertFalse(new RevivalNotice(mount, "x", "t", RevivalNotice.State.PENDING, "minecraft:overworld", 0, 0, 0, 0L, 0, 0).located());
    }
}

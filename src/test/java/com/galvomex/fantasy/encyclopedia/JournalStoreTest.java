/*
 * Checks that the journal store writes rider journals to a tag and reads them back. A full round
 * trip keeps every entry field and any keys the store does not read. A damaged tag still yields
 * the entries that can be parsed. Mount ids are passed through the registered migration renames
 * when the tag is read. Each test builds its input tag by hand with the entry and player helpers,
 * loads it with JournalStore.fromTag, and inspects the journal found for one rider.
 */
package com.galvomex.fantasy.encyclopedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.encyclopedia.RiderJournal;
import com.galvomex.fantasy.save.Migrations;
import com.google.gson.JsonParser;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import net.minecraft.class_2487;
import net.minecraft.class_2514;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_4844;
import org.junit.jupiter.api.Test;

/** The rider journals' save: what a save keeps, what a damaged or older save still gives. */
class JournalStoreTest {

    /**
     * A namespaced id used only by these tests, so no real mount definition is involved.
     */
    private static final Id UNICORN = Id.of("journaltest", "unicorn");
    /**
     * A fixed rider id, so the id saved and the id looked up after reloading are equal.
     */
    private static final UUID RIDER = new UUID(1, 1);

    @Test
    void aSavedStoreReadsBackAsItWasAndKeepsKeysItDoesNotOwn() {
        // The starting tag carries a Future key the store does not read; the last assertion checks
        // it survives two saves unchanged.
        class_2487 older = new class_2487();
        older.method_10582("Future", "kept");
        JournalStore store = JournalStore.fromTag(older);
        RiderJournal journal = store.journal(RIDER);
        journal.markTamed(UNICORN, 4);
        journal.witness(UNICORN, "grazing", 5);
        // The shiny sighting is on day 0 and is later expected as OptionalLong.of(0), so day zero
        // must not read back as absent.
        journal.sightShiny(UNICORN, 0);
        journal.discover(Id.of("journaltest", "griffin"), 9);
        store.journal(new UUID(2, 2));                        // touched, never written: not saved

        class_2487 saved = store.toTag();
        // Only RIDER's journal has content, so the Players list holds one element; the journal
        // that was only fetched is dropped.
        assertEquals(1, ((class_2499) saved.method_10580("Players")).size());
        // The saved tag is stamped with data version 2.
        assertEquals(2, Nbt.intValue((class_2514) saved.method_10580("DataVersion")));
        JournalStore back = JournalStore.fromTag(saved);
        // Journal equality covers the whole journal, so the tamed, witnessed, shiny and discovered
        // entries must all survive the round trip.
        assertEquals(journal, back.find(RIDER).orElseThrow());
        assertEquals(OptionalLong.of(0), back.find(RIDER).orElseThrow().entry(UNICORN).orElseThrow().shiny());
        assertTrue(back.find(new UUID(2, 2)).isEmpty());
        // The reloaded store must write the unread key again, so it is carried through a second
        // save.
        assertEquals("kept", back.toTag().method_68564("Future", ""));
    }

    /**
     * Builds one journal entry; a null mount leaves out the Mount key entirely, which the
     * damaged-save test relies on.
     */
    private static class_2487 entry(String mount) {
        class_2487 entry = new class_2487();
        if (mount != null) entry.method_10582("Mount", mount);
        return entry;
    }

    /**
     * Builds one player element; a null id omits the Player key, and the entries go into an
     * Entries list in the order given.
     */
    private static class_2487 player(UUID id, class_2487... entries) {
        class_2487 player = new class_2487();
        // The id is written as an int array, the same form the damaged-save test then replaces
        // with three ints.
        if (id != null) player.method_10539("Player", class_4844.method_26275(id));
        class_2499 list = new class_2499();
        list.addAll(List.of(entries));
        player.method_10566("Entries", list);
        return player;
    }

    @Test
    void aDamagedSaveKeepsWhatItCanRead() {
        // This entry holds values of the wrong types, and each is read leniently as the assertions
        // below show.
        class_2487 odd = entry("journaltest:odd");
        odd.method_10549("Day", 5.7);   // any number is a day
        odd.method_10567("Tamed", (byte) 2);                     // any non-zero number is true
        odd.method_10582("Seen", "1");                           // a string is not a number: false
        class_2499 habits = new class_2499();
        habits.add(class_2519.method_23256("grazing"));
        // A compound inside the Habits list is not a string, so only grazing is kept.
        habits.add(new class_2487());
        odd.method_10566("Habits", habits);

        // This player's id is overwritten with three ints, too few for a UUID, so the whole
        // element is skipped.
        class_2487 shortId = player(null, entry("journaltest:lost"));
        shortId.method_10539("Player", new int[] {1, 2, 3});
        class_2499 players = new class_2499();
        // A bare string in the Players list is not a player compound and is ignored.
        players.add(class_2519.method_23256("not a player"));
        players.add(shortId);
        // This first element for RIDER is replaced by the later one, so journaltest:first is not
        // known after loading.
        players.add(player(RIDER, entry("journaltest:first")));
        // Of these five entries only odd and the 100-character id are kept: a missing Mount, a
        // 129-character string and an id with spaces and capitals are dropped, which gives the
        // size of 2 checked below.
        players.add(player(RIDER, entry(null), entry("x".repeat(129)), entry("journaltest:Not An Id"), odd,
                entry("journaltest:" + "y".repeat(100))));  // a later entry for the same rider wins
        class_2487 root = new class_2487();
        root.method_10566("Players", players);

        RiderJournal journal = JournalStore.fromTag(root).find(RIDER).orElseThrow();
        assertEquals(2, journal.entries().size());
        assertFalse(journal.knows(Id.of("journaltest", "first")));
        RiderJournal.Entry read = journal.entry(Id.of("journaltest", "odd")).orElseThrow();
        // The day written as 5.7 reads back as 5.
        assertEquals(5, read.day());
        assertTrue(read.tamed());
        assertFalse(read.seen());
        assertEquals(List.of("grazing"), read.habits());
        // No shiny or mastered key was written, so both stay empty rather than reading as day 0.
        assertTrue(read.shiny().isEmpty() && read.masteredOn().isEmpty());
    }

    @Test
    void aJournalWrittenBeforeAMountRenameNamesTheNewMount() {
        Id file = Id.of("journaltest", "renames");
        // Registers a migration whose mounts map renames journaltest:old_name to
        // journaltest:new_name, under a file id used only here.
        Migrations.addForTests(Map.of(file, JsonParser.parseString("{\"mounts\": {\"journaltest:old_name\": \"journaltest:new_name\"}}")));
        try {
            class_2487 root = new class_2487();
            class_2499 players = new class_2499();
            players.add(player(RIDER, entry("journaltest:old_name")));
            root.method_10566("Players", players);
            // The rename is applied while the tag is read, so the journal knows only the new id.
            RiderJournal journal = JournalStore.fromTag(root).find(RIDER).orElseThrow();
            assertTrue(journal.knows(Id.of("journaltest", "new_name")));
            assertFalse(journal.knows(Id.of("journaltest", "old_name")));
        } finally {
            // Removing the migration in finally keeps the rename out of other tests even when an
            // assertion throws.
            Migrations.removeForTests(List.of(file));
        }
    }
}

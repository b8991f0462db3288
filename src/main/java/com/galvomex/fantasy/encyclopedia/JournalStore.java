package com.galvomex.fantasy.encyclopedia;

import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.encyclopedia.RiderJournal;
import com.galvomex.fantasy.core.save.SaveVersion;
import com.galvomex.fantasy.save.Migrations;
import com.galvomex.fantasy.save.Preserved;
import com.galvomex.fantasy.save.SaveSteps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_4844;
import net.minecraft.server.MinecraftServer;

/**
 * Server-owned saved data holding every player's {@link RiderJournal}, keyed by
 * player UUID and stored with the overworld's data.
 */
public final class JournalStore extends class_18 {

    /**
     * This is the key the saved data is registered under; saves written under another name are not
     * read.
     */
    private static final String NAME = "fantasy_rider_journal";
    private static final String PLAYERS = "Players";

    /**
     * Root tags the journal reads for itself. Everything else the tree carries
     * is a key this build does not own, and rides through {@link #toTag}.
     * {@code DataVersion} is written anew on every save.
     */
    private static final Set<String> ROOT_KEYS = Set.of(PLAYERS, "DataVersion");

    /** The steps that bring older saves up to the current version. */
    public static final SaveVersion.Steps<class_2487> SAVE_STEPS =
            new SaveVersion.Steps<class_2487>(1).step(tag -> tag);

    public static JournalStore get(MinecraftServer server) {
        // Journals live with the overworld's data, so every dimension shares this one store.
        return server.method_30002().method_17983().method_17924(TYPE);
    }

    private static final class_10741<JournalStore> TYPE = new class_10741(
            NAME, JournalStore::new, class_2487.field_25128.xmap(JournalStore::fromTag, JournalStore::toTag), null);

    /**
     * The order of players in a save follows HashMap iteration and is unspecified.
     */
    private final Map<UUID, RiderJournal> journals = new HashMap<>();
    /**
     * The root keys no journal reads for itself, carried over from the loaded
     * tree and written back into every save.
     */
    private class_2487 keptRoot = new class_2487();

    /** The player's journal, created on first touch. */
    public RiderJournal journal(UUID player) {
        // The empty journal created here is skipped by toTag until something is written into it.
        return journals.computeIfAbsent(player, id -> new RiderJournal());
    }

    /** The journal if one exists, without creating an empty one. */
    public Optional<RiderJournal> find(UUID player) {
        return Optional.ofNullable(journals.get(player));
    }

    /**
     * Discovery calls this after each journal change that reports true.
     */
    public void changed() {
        method_80();
    }

    public static JournalStore fromTag(class_2487 saved) {
        // Bring the saved tree up to the current version before reading it.
        class_2487 tag = SaveSteps.upToDate(saved, SAVE_STEPS, "rider journals");
        JournalStore store = new JournalStore();
        // A missing or non-list Players tag yields an empty store.
        if (tag.method_10580(PLAYERS) instanceof class_2499 players) {
            for (class_2520 element : players) {
                // A UUID is 128 bits, stored as four 32-bit ints. Arrays of any other length are
                // skipped.
                if (!(element instanceof class_2487 player)
                        || !(player.method_10580("Player") instanceof class_2495 uuid)
                        || uuid.method_10588().length != 4) {
                    continue;
                }
                // If a UUID repeats, the later element replaces the earlier one.
                store.journals.put(class_4844.method_26276(uuid.method_10588()), readJournal(player));
            }
        }
        // Keys are taken from the upgraded tree, so whatever SAVE_STEPS produced rides through to
        // the next save.
        store.keptRoot = Preserved.unknown(tag, ROOT_KEYS);
        return store;
    }

    private static RiderJournal readJournal(class_2487 player) {
        List<RiderJournal.Entry> entries = new ArrayList<>();
        if (player.method_10580("Entries") instanceof class_2499 list) {
            for (class_2520 element : list) {
                if (!(element instanceof class_2487 entry)
                        || !(entry.method_10580("Mount") instanceof class_2519 mount)
                        || Nbt.stringValue(mount).length() > 128) {
                    // No mount means no entry. A malformed one is skipped, not fatal.
                    continue;
                }
                Id id;
                try {
                    id = Id.parse(Nbt.stringValue(mount), "fantasy");
                } catch (IllegalArgumentException e) {
                    // An id that fails to parse drops only this entry.
                    continue;
                }
                // A book written before a rename still names the creature you met.
                id = Migrations.current().mount(id).orElse(id);
                List<String> habits = new ArrayList<>();
                if (entry.method_10580("Habits") instanceof class_2499 notes) {
                    for (class_2520 note : notes) {
                        // Non-string elements in Habits are dropped without error.
                        if (note instanceof class_2519 text) {
                            habits.add(Nbt.stringValue(text));
                        }
                    }
                }
                // A missing ShinyDay or MasteredDay stays empty, which keeps it distinct from a
                // stored day 0.
                java.util.OptionalLong shiny = entry.method_10580("ShinyDay") instanceof class_2514 shinyDay
                        ? java.util.OptionalLong.of(Nbt.longValue(shinyDay)) : java.util.OptionalLong.empty();
                java.util.OptionalLong mastered = entry.method_10580("MasteredDay") instanceof class_2514 masteredDay
                        ? java.util.OptionalLong.of(Nbt.longValue(masteredDay)) : java.util.OptionalLong.empty();
                // number accepts any numeric tag. Day is cast to long, and a missing Day reads as
                // 0. Tamed and Seen are true for any nonzero value and false when absent.
                entries.add(new RiderJournal.Entry(id, (long) number(entry, "Day"),
                        number(entry, "Tamed") != 0, number(entry, "Seen") != 0, habits, shiny, mastered));
            }
        }
        return RiderJournal.of(entries);
    }

    public class_2487 toTag() {
        class_2499 players = new class_2499();
        journals.forEach((uuid, journal) -> {
            if (journal.isEmpty()) {
                // Nothing written, nothing stored.
                return;
            }
            class_2499 entries = new class_2499();
            for (RiderJournal.Entry entry : journal.entries()) {
                class_2487 tag = new class_2487();
                // This is written with toString and read back through Id.parse.
                tag.method_10582("Mount", entry.mount().toString());
                tag.method_10544("Day", entry.day());
                // The reader accepts only numeric tags for these, checking them with number(...)
                // != 0.
                tag.method_10556("Tamed", entry.tamed());
                tag.method_10556("Seen", entry.seen());
                // Habits is omitted when empty, and the reader treats a missing list as empty.
                if (!entry.habits().isEmpty()) {
                    class_2499 habits = new class_2499();
                    for (String habit : entry.habits()) {
                        habits.add(class_2519.method_23256(habit));
                    }
                    tag.method_10566("Habits", habits);
                }
                entry.shiny().ifPresent(day -> tag.method_10544("ShinyDay", day));
                entry.masteredOn().ifPresent(day -> tag.method_10544("MasteredDay", day));
                entries.add(tag);
            }
            class_2487 player = new class_2487();
            // The UUID is stored as an int array; fromTag requires it to have length 4.
            player.method_10539("Player", class_4844.method_26275(uuid));
            player.method_10566("Entries", entries);
            players.add(player);
        });
        // Writing into a copy leaves keptRoot unchanged across repeated saves. PLAYERS and
        // DataVersion overwrite any kept value of the same name.
        class_2487 root = keptRoot.method_10553();
        root.method_10566(PLAYERS, players);
        // This is written as 2 on every save, and fromTag runs each loaded tree through SAVE_STEPS
        // before reading it.
        root.method_10569("DataVersion", 2);
        return root;
    }

    private static double number(class_2487 tag, String key) {
        // A missing or non-numeric tag reads as 0.0.
        return tag.method_10580(key) instanceof class_2514 value ? Nbt.doubleValue(value) : 0.0;
    }
}

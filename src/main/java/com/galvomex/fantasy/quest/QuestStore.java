package com.galvomex.fantasy.quest;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Nbt;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.core.quest.QuestProgress;
import com.galvomex.fantasy.core.quest.QuestSite;
import com.galvomex.fantasy.core.save.SaveMigrations;
import com.galvomex.fantasy.core.save.SaveVersion;
import com.galvomex.fantasy.save.Migrations;
import com.galvomex.fantasy.save.Preserved;
import com.galvomex.fantasy.save.SaveSteps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.server.MinecraftServer;
import net.minecraft.class_18;
import net.minecraft.class_10741;

/**
 * Saved data: each player's {@link QuestLog}, plus whatever keys this build doesn't read (see
 * {@link com.galvomex.fantasy.save.Preserved}). Quest ids are stored by their string form;
 * entries whose id can't be read are dropped from the log.
 */
public final class QuestStore extends class_18 {

    private static final String NAME = "fantasy_quests";

    private static final String PLAYERS = "Players";

    /** The root keys this store reads — everything else is kept and written back untouched. */
    private static final Set<String> ROOT_KEYS = Set.of(PLAYERS, "DataVersion");

    private static final Set<String> PLAYER_KEYS =
            Set.of("Player", "Introduced", "Tracked", "Active", "Done", "Letters", "Owed", "RewardsDue");

    /** Every historical edit of this save: only the identity step so far. */
    public static final SaveVersion.Steps<class_2487> SAVE_STEPS = new SaveVersion.Steps<class_2487>(1).step(tag -> tag);

    private static final class_10741<QuestStore> TYPE =
            new class_10741<>(NAME, QuestStore::new, class_2487.field_25128.xmap(QuestStore::fromTag, QuestStore::toTag), null);

    private final Map<UUID, QuestLog> logs = new HashMap<>();

    /** Data this build doesn't read, written back untouched. */
    private class_2487 keptRoot = new class_2487();
    private final Map<UUID, class_2487> keptPlayers = new HashMap<>();

    public static QuestStore get(MinecraftServer server) {
        // Stored in the overworld's data storage, so there is one store per server whatever the
        // player's dimension.
        return server.method_30002().method_17983().method_17924(TYPE);
    }

    /** Fetch-or-create this player's log: everyone starts without quests. */
    public QuestLog log(UUID player) {
        // Creating a log does not mark the store dirty. Call changed() after filling it.
        return logs.computeIfAbsent(player, id -> new QuestLog());
    }

    /** This player's log if they have one (no side effects). */
    public java.util.Optional<QuestLog> find(UUID player) {
        return java.util.Optional.ofNullable(logs.get(player));
    }

    /** Everyone's logs, read-only. */
    public Map<UUID, QuestLog> all() {
        // The map is read-only, but the logs in it can still be changed, and changed() is needed
        // afterwards.
        return java.util.Collections.unmodifiableMap(logs);
    }

    /** Call after changing a log so the state is written out. */
    public void changed() {
        method_80();
    }

    public static QuestStore fromTag(class_2487 saved) {
        // Older saves are brought through SAVE_STEPS before any key is read.
        class_2487 tag = SaveSteps.upToDate(saved, SAVE_STEPS, "quest logs");
        QuestStore store = new QuestStore();
        store.keptRoot = Preserved.unknown(tag, ROOT_KEYS);
        SaveMigrations migrations = Migrations.current();
        var players = tag.method_10580(PLAYERS);
        // A missing or non-list Players gives an empty store, but unread root keys are still kept.
        if (!(players instanceof class_2499 list)) {
            return store;
        }
        for (class_2520 element : list) {
            // An entry without a 4-int Player array is skipped whole, including its unread keys.
            if (!(element instanceof class_2487 player) || !(player.method_10580("Player") instanceof class_2495 uuidArray)
                    || uuidArray.method_10588().length != 4) {
                continue;
            }
            UUID id = class_4844.method_26276(uuidArray.method_10588());
            QuestLog log = readLog(player);
            // A true result means ids were renamed, so the store is marked dirty to write the new
            // ids back. Each collision gets its own warning.
            if (log.migrate(migrations,
                    collision -> Fantasy.LOGGER.warn("Quest log of {}: {}", id, collision))) {
                // One line per affected player, never per quest
                Fantasy.LOGGER.info("Quest log of {}: quest ids renamed by this update", id);
                store.method_80();
            }
            store.logs.put(id, log);
            class_2487 kept = Preserved.unknown(player, PLAYER_KEYS);
            // Only players with unread keys get an entry, so toTag starts from an empty tag for
            // everyone else.
            if (!Nbt.keys(kept).isEmpty()) {
                store.keptPlayers.put(id, kept);
            }
        }
        return store;
    }

    /**
     * One player's log from its tag. Quests are stored by id string and parsed back, so entries
     * whose id is unreadable or too long are dropped from the log.
     */
    static QuestLog readLog(class_2487 player) {
        List<QuestProgress> active = new ArrayList<>();
        for (class_2487 entry : compounds(player, "Active")) {
            var quest = id(entry, "Quest").filter(QuestStore::fits);
            if (quest.isEmpty()) {
                continue;
            }
            // A missing or mistyped Counts is read as no counts.
            int[] stored = entry.method_10580("Counts") instanceof class_2495 counts ? counts.method_10588() : new int[0];
            // Cap the copy at 16 entries and clamp every count to be non-negative
            int[] clamped = new int[Math.min(stored.length, 16)];
            for (int i = 0; i < clamped.length; i++) {
                clamped[i] = Math.max(0, stored[i]);
            }
            QuestProgress progress = new QuestProgress(quest.get(),
                    (int) number(entry, "Stage"), clamped, (long) number(entry, "Day"),
                    id(entry, "Origin"), (long) number(entry, "StageAt"));
            java.util.Optional<QuestSite> site = java.util.Optional.empty();
            if (entry.method_10580("Site") instanceof class_2487 siteTag) {
                var dimension = id(siteTag, "Dim");
                if (dimension.isPresent()) {
                    site = java.util.Optional.of(new QuestSite(dimension.get(),
                            (int) number(siteTag, "X"), (int) number(siteTag, "Y"), (int) number(siteTag, "Z")));
                }
            }
            List<UUID> spawned = new ArrayList<>();
            if (entry.method_10580("Spawned") instanceof class_2499 list) {
                for (class_2520 each : list) {
                    if (each instanceof class_2495 uuid && uuid.method_10588().length == 4) {
                        spawned.add(class_4844.method_26276(uuid.method_10588()));
                    }
                }
            }
            // A missing Aside reads as 0, so false. A StageId outside 1–64 of the listed
            // characters is read as absent.
            progress.restore(number(entry, "Aside") != 0, site, spawned,
                    string(entry, "StageId").filter(name -> name.matches("[a-z0-9_./-]{1,64}")));
            // This must follow restore, because reveal is only allowed once restore has set the
            // site that progress.site() checks.
            if (number(entry, "Revealed") != 0 && progress.site().isPresent()) {
                // Only a quest with a site can be revealed
                progress.reveal();
            }
            active.add(progress);
        }
        // Linked to keep the save's order. With a duplicate quest, the later day replaces the
        // earlier one but the entry keeps its first position.
        Map<Id, Long> done = new java.util.LinkedHashMap<>();
        for (class_2487 entry : compounds(player, "Done")) {
            id(entry, "Quest").filter(QuestStore::fits).ifPresent(quest -> done.put(quest, (long) number(entry, "Day")));
        }
        List<QuestLog.Letter> letters = new ArrayList<>();
        for (class_2487 entry : compounds(player, "Letters")) {
            var quest = id(entry, "Quest").filter(QuestStore::fits);
            var conversation = string(entry, "Conversation")
                    .filter(name -> name.matches("[a-z0-9_]{1,32}"));
            // A letter is kept only if both its quest and its conversation are valid.
            if (quest.isPresent() && conversation.isPresent()) {
                letters.add(new QuestLog.Letter(quest.get(), conversation.get()));
            }
        }
        List<Id> rewardsDue = new ArrayList<>();
        // RewardsDue holds bare strings rather than compounds, and any other element is skipped.
        if (player.method_10580("RewardsDue") instanceof class_2499 due) {
            for (class_2520 each : due) {
                if (each instanceof class_2519 quest) {
                    parse(Nbt.stringValue(quest)).filter(QuestStore::fits).ifPresent(rewardsDue::add);
                }
            }
        }
        return QuestLog.restore(number(player, "Introduced") != 0, active, done,
                id(player, "Tracked").filter(QuestStore::fits), letters, rewardsDue);
    }

    /**
     * This is the same 128-character limit parse puts on raw text, applied here to the id's string
     * form, which is what writeLog stores.
     */
    private static boolean fits(Id quest) {
        return quest.toString().length() <= 128;
    }

    public class_2487 toTag() {
        class_2499 players = new class_2499();
        this.logs.forEach((uuid, log) -> {
            // Skipping an empty log also drops any unread keys kept for that player.
            if (log.isEmpty()) {
                return; // empty logs are not saved at all
            }
            // Kept keys go in first and writeLog's keys are merged over them, so a known key
            // always wins. The copy keeps the merge from changing the stored kept tag.
            class_2487 player = keptPlayers.getOrDefault(uuid, new class_2487()).method_10553();
            player.merge(writeLog(log));
            player.method_10539("Player", class_4844.method_26275(uuid));
            players.add(player);
        });
        // Copy so that putting Players and DataVersion never changes the kept root between saves.
        class_2487 root = keptRoot.method_10553();
        root.method_10566(PLAYERS, players);
        // DataVersion is a read key, so it is never carried in keptRoot and is always set here.
        root.method_10569("DataVersion", 2);
        return root;
    }

    /** One player's log as a tag — the counterpart of {@link #readLog}, NBT types chosen to match. */
    static class_2487 writeLog(QuestLog log) {
        class_2487 player = new class_2487();
        player.method_10556("Introduced", log.introduced());
        // No Tracked key means nothing is tracked.
        log.tracked().ifPresent(tracked -> player.method_10582("Tracked", tracked.toString()));
        class_2499 active = new class_2499();
        for (QuestProgress progress : log.active()) {
            class_2487 entry = new class_2487();
            entry.method_10582("Quest", progress.quest().toString());
            entry.method_10569("Stage", progress.stage());
            progress.stageName().ifPresent(name -> entry.method_10582("StageId", name));
            entry.method_10539("Counts", progress.counts());
            entry.method_10544("Day", progress.startedDay());
            progress.origin().ifPresent(origin -> entry.method_10582("Origin", origin.toString()));
            entry.method_10544("StageAt", progress.stageStartedAt());
            // Written only when true. readLog treats a missing key as false.
            if (progress.setAside()) {
                entry.method_10556("Aside", true);
            }
            progress.site().ifPresent(site -> {
                class_2487 siteTag = new class_2487();
                siteTag.method_10582("Dim", site.dimension().toString());
                siteTag.method_10569("X", site.x());
                siteTag.method_10569("Y", site.y());
                siteTag.method_10569("Z", site.z());
                entry.method_10566("Site", siteTag);
            });
            if (!progress.spawned().isEmpty()) {
                class_2499 spawned = new class_2499();
                for (UUID entity : progress.spawned()) {
                    spawned.add(new class_2495(class_4844.method_26275(entity)));
                }
                entry.method_10566("Spawned", spawned);
            }
            if (progress.revealed()) {
                // Key absent means not revealed
                entry.method_10556("Revealed", true);
            }
            active.add(entry);
        }
        player.method_10566("Active", active);
        class_2499 done = new class_2499();
        log.completed().forEach((quest, day) -> {
            class_2487 entry = new class_2487();
            entry.method_10582("Quest", quest.toString());
            entry.method_10544("Day", day);
            done.add(entry);
        });
        player.method_10566("Done", done);
        class_2499 letters = new class_2499();
        for (QuestLog.Letter letter : log.letters()) {
            class_2487 entry = new class_2487();
            entry.method_10582("Quest", letter.quest().toString());
            entry.method_10582("Conversation", letter.conversation());
            letters.add(entry);
        }
        player.method_10566("Letters", letters);
        // Omitted when empty. readLog reads a missing key as an empty list.
        if (!log.rewardsDue().isEmpty()) {
            class_2499 due = new class_2499();
            for (Id quest : log.rewardsDue()) {
                due.add(class_2519.method_23256(quest.toString()));
            }
            player.method_10566("RewardsDue", due);
        }
        return player;
    }

    /** The compound entries of a list child — anything else in the list is silently ignored. */
    private static List<class_2487> compounds(class_2487 tag, String key) {
        List<class_2487> found = new ArrayList<>();
        if (tag.method_10580(key) instanceof class_2499 list) {
            for (class_2520 element : list) {
                if (element instanceof class_2487 compound) {
                    found.add(compound);
                }
            }
        }
        return found;
    }

    /** A string child, or empty when absent or not a string. */
    private static java.util.Optional<String> string(class_2487 tag, String key) {
        return tag.method_10580(key) instanceof class_2519 text
                ? java.util.Optional.of(Nbt.stringValue(text)) : java.util.Optional.empty();
    }

    /** A resource id stored as a string, or empty when absent or unreadable. */
    private static java.util.Optional<Id> id(class_2487 tag, String key) {
        return string(tag, key).flatMap(QuestStore::parse);
    }

    /** Parse a resource-id string; over-long or corrupt saves must not abort reading the whole save. */
    private static java.util.Optional<Id> parse(String text) {
        // Length is checked before parsing so over-long text never reaches Id.parse.
        if (text.length() > 128) {
            return java.util.Optional.empty();
        }
        try {
            return java.util.Optional.of(Id.parse(text, "fantasy"));
        } catch (IllegalArgumentException e) {
            return java.util.Optional.empty();
        }
    }

    /** A numeric child of any tag type, or 0 when absent. */
    private static double number(class_2487 tag, String key) {
        // Any numeric tag is accepted, so a putBoolean flag (a byte) reads back as 1 and an absent
        // key as 0. Casting to int saturates, so an out-of-range double becomes Integer.MAX_VALUE
        // or MIN_VALUE.
        return tag.method_10580(key) instanceof class_2514 value ? Nbt.doubleValue(value) : 0;
    }
}

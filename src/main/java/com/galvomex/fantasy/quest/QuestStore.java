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

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved data: each player's {@link QuestLog}, plus whatever keys this build doesn't read (see
 * {@link com.galvomex.fantasy.save.Preserved}). Quest ids are stored by their string form;
 * entries whose id can't be read are dropped from the log.
 */
public final class QuestStore extends SavedData {

    private static final String NAME = "fantasy_quests";

    private static final String PLAYERS = "Players";

    /** The root keys this store reads — everything else is kept and written back untouched. */
    private static final Set<String> ROOT_KEYS = Set.of(PLAYERS, "DataVersion");

    private static final Set<String> PLAYER_KEYS =
            Set.of("Player", "Introduced", "Tracked", "Active", "Done", "Letters", "Owed", "RewardsDue");

    /** Every historical edit of this save: only the identity step so far. */
    public static final SaveVersion.Steps<CompoundTag> SAVE_STEPS = new SaveVersion.Steps<>(1).step(tag -> tag);

    private static final SavedDataType<QuestStore> TYPE =
            new SavedDataType<>(Fantasy.id("quests"), QuestStore::new, CompoundTag.CODEC.xmap(QuestStore::fromTag, QuestStore::toTag), null);

    private final Map<UUID, QuestLog> logs = new HashMap<>();

    /** Data this build doesn't read, written back untouched. */
    private CompoundTag keptRoot = new CompoundTag();
    private final Map<UUID, CompoundTag> keptPlayers = new HashMap<>();

    public static QuestStore get(MinecraftServer server) {
        // Stored in the overworld's data storage, so there is one store per server whatever the
        // player's dimension.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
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
        setDirty();
    }

    public static QuestStore fromTag(CompoundTag saved) {
        // Older saves are brought through SAVE_STEPS before any key is read.
        CompoundTag tag = SaveSteps.upToDate(saved, SAVE_STEPS, "quest logs");
        QuestStore store = new QuestStore();
        store.keptRoot = Preserved.unknown(tag, ROOT_KEYS);
        SaveMigrations migrations = Migrations.current();
        var players = tag.get(PLAYERS);
        // A missing or non-list Players gives an empty store, but unread root keys are still kept.
        if (!(players instanceof ListTag list)) {
            return store;
        }
        for (Tag element : list) {
            // An entry without a 4-int Player array is skipped whole, including its unread keys.
            if (!(element instanceof CompoundTag player) || !(player.get("Player") instanceof IntArrayTag uuidArray)
                    || uuidArray.getAsIntArray().length != 4) {
                continue;
            }
            UUID id = UUIDUtil.uuidFromIntArray(uuidArray.getAsIntArray());
            QuestLog log = readLog(player);
            // A true result means ids were renamed, so the store is marked dirty to write the new
            // ids back. Each collision gets its own warning.
            if (log.migrate(migrations,
                    collision -> Fantasy.LOGGER.warn("Quest log of {}: {}", id, collision))) {
                // One line per affected player, never per quest
                Fantasy.LOGGER.info("Quest log of {}: quest ids renamed by this update", id);
                store.setDirty();
            }
            store.logs.put(id, log);
            CompoundTag kept = Preserved.unknown(player, PLAYER_KEYS);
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
    static QuestLog readLog(CompoundTag player) {
        List<QuestProgress> active = new ArrayList<>();
        for (CompoundTag entry : compounds(player, "Active")) {
            var quest = id(entry, "Quest").filter(QuestStore::fits);
            if (quest.isEmpty()) {
                continue;
            }
            // A missing or mistyped Counts is read as no counts.
            int[] stored = entry.get("Counts") instanceof IntArrayTag counts ? counts.getAsIntArray() : new int[0];
            // Cap the copy at 16 entries and clamp every count to be non-negative
            int[] clamped = new int[Math.min(stored.length, 16)];
            for (int i = 0; i < clamped.length; i++) {
                clamped[i] = Math.max(0, stored[i]);
            }
            QuestProgress progress = new QuestProgress(quest.get(),
                    (int) number(entry, "Stage"), clamped, (long) number(entry, "Day"),
                    id(entry, "Origin"), (long) number(entry, "StageAt"));
            java.util.Optional<QuestSite> site = java.util.Optional.empty();
            if (entry.get("Site") instanceof CompoundTag siteTag) {
                var dimension = id(siteTag, "Dim");
                if (dimension.isPresent()) {
                    site = java.util.Optional.of(new QuestSite(dimension.get(),
                            (int) number(siteTag, "X"), (int) number(siteTag, "Y"), (int) number(siteTag, "Z")));
                }
            }
            List<UUID> spawned = new ArrayList<>();
            if (entry.get("Spawned") instanceof ListTag list) {
                for (Tag each : list) {
                    if (each instanceof IntArrayTag uuid && uuid.getAsIntArray().length == 4) {
                        spawned.add(UUIDUtil.uuidFromIntArray(uuid.getAsIntArray()));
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
        for (CompoundTag entry : compounds(player, "Done")) {
            id(entry, "Quest").filter(QuestStore::fits).ifPresent(quest -> done.put(quest, (long) number(entry, "Day")));
        }
        List<QuestLog.Letter> letters = new ArrayList<>();
        for (CompoundTag entry : compounds(player, "Letters")) {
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
        if (player.get("RewardsDue") instanceof ListTag due) {
            for (Tag each : due) {
                if (each instanceof StringTag quest) {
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

    public CompoundTag toTag() {
        ListTag players = new ListTag();
        this.logs.forEach((uuid, log) -> {
            // Skipping an empty log also drops any unread keys kept for that player.
            if (log.isEmpty()) {
                return; // empty logs are not saved at all
            }
            // Kept keys go in first and writeLog's keys are merged over them, so a known key
            // always wins. The copy keeps the merge from changing the stored kept tag.
            CompoundTag player = keptPlayers.getOrDefault(uuid, new CompoundTag()).copy();
            player.merge(writeLog(log));
            player.putIntArray("Player", UUIDUtil.uuidToIntArray(uuid));
            players.add(player);
        });
        // Copy so that putting Players and DataVersion never changes the kept root between saves.
        CompoundTag root = keptRoot.copy();
        root.put(PLAYERS, players);
        // DataVersion is a read key, so it is never carried in keptRoot and is always set here.
        root.putInt("DataVersion", 2);
        return root;
    }

    /** One player's log as a tag — the counterpart of {@link #readLog}, NBT types chosen to match. */
    static CompoundTag writeLog(QuestLog log) {
        CompoundTag player = new CompoundTag();
        player.putBoolean("Introduced", log.introduced());
        // No Tracked key means nothing is tracked.
        log.tracked().ifPresent(tracked -> player.putString("Tracked", tracked.toString()));
        ListTag active = new ListTag();
        for (QuestProgress progress : log.active()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Quest", progress.quest().toString());
            entry.putInt("Stage", progress.stage());
            progress.stageName().ifPresent(name -> entry.putString("StageId", name));
            entry.putIntArray("Counts", progress.counts());
            entry.putLong("Day", progress.startedDay());
            progress.origin().ifPresent(origin -> entry.putString("Origin", origin.toString()));
            entry.putLong("StageAt", progress.stageStartedAt());
            // Written only when true. readLog treats a missing key as false.
            if (progress.setAside()) {
                entry.putBoolean("Aside", true);
            }
            progress.site().ifPresent(site -> {
                CompoundTag siteTag = new CompoundTag();
                siteTag.putString("Dim", site.dimension().toString());
                siteTag.putInt("X", site.x());
                siteTag.putInt("Y", site.y());
                siteTag.putInt("Z", site.z());
                entry.put("Site", siteTag);
            });
            if (!progress.spawned().isEmpty()) {
                ListTag spawned = new ListTag();
                for (UUID entity : progress.spawned()) {
                    spawned.add(new IntArrayTag(UUIDUtil.uuidToIntArray(entity)));
                }
                entry.put("Spawned", spawned);
            }
            if (progress.revealed()) {
                // Key absent means not revealed
                entry.putBoolean("Revealed", true);
            }
            active.add(entry);
        }
        player.put("Active", active);
        ListTag done = new ListTag();
        log.completed().forEach((quest, day) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("Quest", quest.toString());
            entry.putLong("Day", day);
            done.add(entry);
        });
        player.put("Done", done);
        ListTag letters = new ListTag();
        for (QuestLog.Letter letter : log.letters()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Quest", letter.quest().toString());
            entry.putString("Conversation", letter.conversation());
            letters.add(entry);
        }
        player.put("Letters", letters);
        // Omitted when empty. readLog reads a missing key as an empty list.
        if (!log.rewardsDue().isEmpty()) {
            ListTag due = new ListTag();
            for (Id quest : log.rewardsDue()) {
                due.add(StringTag.valueOf(quest.toString()));
            }
            player.put("RewardsDue", due);
        }
        return player;
    }

    /** The compound entries of a list child — anything else in the list is silently ignored. */
    private static List<CompoundTag> compounds(CompoundTag tag, String key) {
        List<CompoundTag> found = new ArrayList<>();
        if (tag.get(key) instanceof ListTag list) {
            for (Tag element : list) {
                if (element instanceof CompoundTag compound) {
                    found.add(compound);
                }
            }
        }
        return found;
    }

    /** A string child, or empty when absent or not a string. */
    private static java.util.Optional<String> string(CompoundTag tag, String key) {
        return tag.get(key) instanceof StringTag text
                ? java.util.Optional.of(Nbt.stringValue(text)) : java.util.Optional.empty();
    }

    /** A resource id stored as a string, or empty when absent or unreadable. */
    private static java.util.Optional<Id> id(CompoundTag tag, String key) {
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
    private static double number(CompoundTag tag, String key) {
        // Any numeric tag is accepted, so a putBoolean flag (a byte) reads back as 1 and an absent
        // key as 0. Casting to int saturates, so an out-of-range double becomes Integer.MAX_VALUE
        // or MIN_VALUE.
        return tag.get(key) instanceof NumericTag value ? Nbt.doubleValue(value) : 0;
    }
}

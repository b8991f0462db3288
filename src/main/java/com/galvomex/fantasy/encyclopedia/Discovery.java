package com.galvomex.fantasy.encyclopedia;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.compat.Players;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.catalog.MountType;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.encyclopedia.RiderJournal;
import com.galvomex.fantasy.core.variant.VariantSet;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.platform.Services;
import com.galvomex.fantasy.quest.EarnedMounts;
import com.galvomex.fantasy.quest.QuestService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * The encyclopedia's game rules.
 *
 * <p>Each player's {@link RiderJournal} records which mounts they have
 * <em>discovered</em>, <em>tamed</em> and <em>mastered</em>, which wild habits
 * they have witnessed and whether they have sighted a shiny form.</p>
 *
 * <p>Everything here is server-side — {@link RiderJournal} for the book,
 * {@link JournalStore} for the storage.</p>
 */
public final class Discovery {

    /** Scan for sightings once a second. */
    public static final int SCAN_TICKS = 20;

    /** The advancement criterion awarded for every entry. */
    static final String CRITERION = "discovered";

    /**
     * One day is 24,000 ticks, so today() turns a tick count of 50,000 into day 2.
     */
    private static final int TICKS_PER_DAY = 24_000;

    private Discovery() {
    }

    /** Every mount in the catalog — the denominator for the progress milestones. */
    private static final Set<Id> CATALOG;
    static {
        // Duplicate ids collapse here, so CATALOG.size() counts distinct mounts. Set.copyOf makes
        // the set unmodifiable, so catalog() can hand it out directly, and it throws if any id is
        // null.
        LinkedHashSet<Id> ids = new LinkedHashSet<>();
        for (MountType type : MountCatalog.all()) {
            ids.add(type.id());
        }
        CATALOG = Set.copyOf(ids);
    }

    /** The ids a complete encyclopedia holds. */
    public static Set<Id> catalog() {
        return CATALOG;
    }

    /** Called on a mount's tick; throttled to once a second. */
    public static void onMountTick(FantasyBeast mount) {
        if (!(mount.method_73183() instanceof class_3218 level)) {
            return;
        }
        // Staggered by entity id so not every mount scans on the same tick.
        if ((mount.field_6012 + mount.method_5628()) % SCAN_TICKS != 0) {
            return;
        }
        seenBy(mount, level.method_18456());
        masteredBy(mount, level);
    }

    /**
     * A tamed mount at its highest training level counts as mastered for its
     * owner, once the owner is online and the journal doesn't record it yet.
     */
    private static void masteredBy(FantasyBeast mount, class_3218 level) {
        // Untamed mounts and mounts below the top training level stop here, before any owner
        // lookup.
        if (!mount.isTame() || !mount.training().atHighestLevel()) {
            return;
        }
        // If the lookup returns null, Optional.map gives an empty Optional, so an offline owner
        // ends up in the branch below.
        Optional<class_3222> owner = mount.ownerUuid().map(level.method_8503().method_3760()::method_14602);
        if (owner.isEmpty()) {
            return; // owner not online
        }
        // This uses find rather than journal(), so the check never creates a journal. onMastered
        // then records the mastery and returns false if it was already there.
        boolean recorded = JournalStore.get(level.method_8503()).find(owner.get().method_5667())
                .flatMap(journal -> journal.entry(mount.mountType().id()))
                .map(RiderJournal.Entry::mastered)
                .orElse(false);
        if (!recorded) {
            onMastered(owner.get(), mount.mountType());
        }
    }

    /**
     * Records what each nearby player in sight of {@code mount} learns from it:
     * the mount itself, its shown wild habit, and its shiny form.
     */
    public static void seenBy(FantasyBeast mount, Iterable<class_3222> players) {
        // This returns before any config read or journal lookup when the level check fails, when
        // method_5767 is true, or when the mount's type is disabled.
        if (!(mount.method_73183() instanceof class_3218 level)
                || mount.method_5767() || !FantasyConfigs.enabled(mount.mountType())) {
            return;
        }
        double range = FantasyConfigs.server().get(FantasySettings.Server.ENCYCLOPEDIA_DISCOVERY_RANGE);
        // Comparing squared distances avoids a square root. A range of 16 compares against 256.
        double rangeSqr = range * range;
        // Only a wild habit currently on show can be noted.
        Optional<String> habit = mount.wildBrain() != null && mount.wildBrain().showing()
                ? mount.wildRunningName() : Optional.empty();
        boolean wildShiny = mount.isWildShiny();
        // The store is fetched lazily, only once some player passes the cheap checks below, and
        // then reused for the rest of the loop.
        JournalStore store = null;
        for (class_3222 player : players) {
            if (player.method_7325() || player.method_5858(mount) > rangeSqr || !Players.isRealPlayer(player)) {
                continue;
            }
            if (store == null) {
                store = JournalStore.get(level.method_8503());
            }
            // Already known, already noted, and already seen shiny:
            // nothing left to learn, so skip the line-of-sight check.
            Optional<RiderJournal> journal = store.find(player.method_5667());
            boolean known = journal.map(j -> j.knows(mount.mountType().id())).orElse(false);
            Optional<RiderJournal.Entry> entry = journal.flatMap(j -> j.entry(mount.mountType().id()));
            // noted is true whenever no habit is showing. That guarantees habit.get() further down
            // only runs when a habit is present.
            boolean noted = habit.isEmpty() || entry.map(e -> e.witnessed(habit.get())).orElse(false);
            // sighted is true for any mount that is not a wild shiny, so sightShiny below only
            // runs for wild shinies.
            boolean sighted = !wildShiny || entry.map(RiderJournal.Entry::shinySighted).orElse(false);
            if (known && noted && sighted) {
                continue;
            }
            // Nothing is learned through a wall.
            if (!player.method_6057(mount)) {
                continue;
            }
            // sightShiny also records a first discovery, so discover is only needed otherwise.
            if (!sighted) {
                sightShiny(player, mount.mountType());
            } else if (!known) {
                discover(player, mount.mountType());
            }
            // Any discovery or shiny sighting is recorded and synced before the habit note.
            if (!noted) {
                witness(player, mount.mountType(), habit.get());
            }
        }
    }

    /**
     * Records that the player has seen this mount's shiny form. False means the
     * journal already had it.
     */
    public static boolean sightShiny(class_3222 player, MountType type) {
        JournalStore store = JournalStore.get(player.method_51469().method_8503());
        RiderJournal journal = store.journal(player.method_5667());
        // This is captured before the sighting, because recording the sighting also makes the
        // journal know the mount.
        boolean isNew = !journal.knows(type.id());
        if (!journal.sightShiny(type.id(), today(player))) {
            return false;
        }
        store.changed();
        if (isNew) {
            announce(player, type, journal);
            QuestService.onDiscovered(player, type);
        } else {
            // An already-known mount still gets its id sent with the sync, as a discovery would.
            sync(player, Optional.of(type.id()));
        }
        // The action-bar hint depends on the config setting, but the journal has already changed
        // either way.
        if (FantasyConfigs.server().get(FantasySettings.Server.ENCYCLOPEDIA_HINT)) {
            Players.actionBar(player, class_2561.method_43469("fantasy.encyclopedia.shiny_sighted",
                    class_2561.method_43471("entity." + type.id().namespace() + "." + type.name()),
                    class_2561.method_43472("key.fantasy.encyclopedia")));
        }
        return true;
    }

    /**
     * Notes that {@code habit} has been witnessed for this mount. False means the
     * journal already had it.
     */
    public static boolean witness(class_3222 player, MountType type, String habit) {
        JournalStore store = JournalStore.get(player.method_51469().method_8503());
        RiderJournal journal = store.journal(player.method_5667());
        if (!journal.witness(type.id(), habit, today(player))) {
            return false;
        }
        store.changed();
        if (FantasyConfigs.server().get(FantasySettings.Server.ENCYCLOPEDIA_HINT)) {
            String ns = type.id().namespace();
            Players.actionBar(player, class_2561.method_43469("fantasy.encyclopedia.wild.note",
                    class_2561.method_43471("entity." + ns + "." + type.name()),
                    class_2561.method_43471("wild." + ns + "." + type.name() + "." + habit),
                    class_2561.method_43472("key.fantasy.encyclopedia")));
        }
        // The sync carries no discovered id, because a habit note is not a discovery.
        sync(player, Optional.empty());
        QuestService.onWitnessed(player, type, habit);
        return true;
    }

    /** A player touched a mount: discovered, and its shiny form sighted if it has one. */
    public static void onContact(class_3222 player, FantasyBeast mount) {
        if (player.method_7325() || !FantasyConfigs.enabled(mount.mountType())
                || !Players.isRealPlayer(player)) {
            return;
        }
        // A newly sighted shiny already records the discovery.
        if (mount.isWildShiny() && sightShiny(player, mount.mountType())) {
            return;
        }
        discover(player, mount.mountType());
    }

    /** A player tamed a mount: discovered and marked as tamed. */
    public static void onTamed(class_3222 player, MountType type, boolean wildShiny) {
        if (!Players.isRealPlayer(player)) {
            // Only real players keep a journal.
            return;
        }
        JournalStore store = JournalStore.get(player.method_51469().method_8503());
        RiderJournal journal = store.journal(player.method_5667());
        // Both flags are read before markTamed changes the entry. firstTame is true when there is
        // no entry yet or the entry is not tamed.
        boolean isNew = !journal.knows(type.id());
        boolean firstTame = journal.entry(type.id()).map(entry -> !entry.tamed()).orElse(true);
        // Even when markTamed reports no change, the shiny sighting and both quest hooks below
        // still run on every tame.
        if (journal.markTamed(type.id(), today(player))) {
            store.changed();
            if (isNew) {
                announce(player, type, journal);
                QuestService.onDiscovered(player, type);
            } else {
                sync(player, Optional.empty());
            }
        }
        // Taming a wild shiny also counts as sighting it.
        if (wildShiny) {
            // The mount is known by now, so sightShiny only syncs and never announces a second
            // discovery.
            sightShiny(player, type);
        }
        QuestService.onTamed(player, type);
        EarnedMounts.onTamed(player, type, firstTame);
    }

    /**
     * A player's mount reached its highest training level: mastered, and announced
     * in chat. False means the journal already had it.
     */
    public static boolean onMastered(class_3222 player, MountType type) {
        if (!Players.isRealPlayer(player)) {
            // Only real players keep a journal.
            return false;
        }
        JournalStore store = JournalStore.get(player.method_51469().method_8503());
        RiderJournal journal = store.journal(player.method_5667());
        // This is read before markMastered, which may also create the entry.
        boolean isNew = !journal.knows(type.id());
        if (!journal.markMastered(type.id(), today(player))) {
            return false;
        }
        store.changed();
        // The chat message goes out on every new mastery, whatever ENCYCLOPEDIA_HINT says.
        player.method_64398(class_2561.method_43469("fantasy.encyclopedia.mastered.announce",
                class_2561.method_43471("entity." + type.id().namespace() + "." + type.name()).method_27692(class_124.field_1054),
                class_2561.method_43472("key.fantasy.encyclopedia")).method_27692(class_124.field_1065));
        // Mastering also discovers the mount if the journal didn't know it yet.
        if (isNew) {
            announce(player, type, journal);
            QuestService.onDiscovered(player, type);
        } else {
            sync(player, Optional.empty());
        }
        return true;
    }

    /** Make the entry open. False means the book already knew this one. */
    public static boolean discover(class_3222 player, MountType type) {
        JournalStore store = JournalStore.get(player.method_51469().method_8503());
        RiderJournal journal = store.journal(player.method_5667());
        if (!journal.discover(type.id(), today(player))) {
            return false;
        }
        store.changed();
        announce(player, type, journal);
        QuestService.onDiscovered(player, type);
        return true;
    }

    /** Marks an entry as viewed, if the player has a journal. */
    public static void onViewed(class_3222 player, Id mount) {
        JournalStore store = JournalStore.get(player.method_51469().method_8503());
        // find creates nothing, so a view from a player without a journal neither adds one nor
        // marks the store changed.
        if (store.find(player.method_5667()).map(journal -> journal.markSeen(mount)).orElse(false)) {
            store.changed();
        }
    }

    /** Admin reveal: every mount in the catalog, or one. Returns the new entries. */
    public static int reveal(class_3222 player, Optional<MountType> type) {
        int added = 0;
        // An empty Optional reveals the whole catalog. Only mounts that discover reports as new
        // are counted.
        for (MountType each : type.map(List::of).orElseGet(MountCatalog::all)) {
            if (discover(player, each)) {
                added++;
            }
        }
        return added;
    }

    /** Admin reveal of shiny sightings, for mounts that have a shiny form. */
    public static int revealShiny(class_3222 player, Optional<MountType> type) {
        int added = 0;
        for (MountType each : type.map(List::of).orElseGet(MountCatalog::all)) {
            // hasShinyForm is checked first, so no shiny sighting is ever recorded for a mount
            // without a shiny variant.
            if (hasShinyForm(each) && sightShiny(player, each)) {
                added++;
            }
        }
        return added;
    }

    /** Whether {@link MountData} has a {@code shiny} variant for this mount. */
    public static boolean hasShinyForm(MountType type) {
        MountData.Snapshot data = MountData.get(false);
        return data.mount(type.id())
                .flatMap(def -> data.variantSet(def.variants()))
                .flatMap(VariantSet::shiny)
                .isPresent();
    }

    /**
     * Unlearn. {@code Optional.empty()} forgets the whole book. Returns how many
     * entries went.
     */
    public static int forget(class_3222 player, Optional<MountType> type) {
        JournalStore store = JournalStore.get(player.method_51469().method_8503());
        // journal() creates an empty journal if there is none; removed is then 0.
        RiderJournal journal = store.journal(player.method_5667());
        int before = journal.entries().size();
        if (type.isPresent()) {
            journal.forget(type.get().id());
        } else {
            journal.clear();
        }
        // With 12 entries, clearing returns 12. Forgetting one known mount returns 1, and
        // forgetting an unknown one returns 0.
        int removed = before - journal.entries().size();
        // When nothing went, the store is not marked changed and no sync is sent.
        if (removed > 0) {
            store.changed();
            sync(player, Optional.empty());
        }
        return removed;
    }

    private static void announce(class_3222 player, MountType type, RiderJournal journal) {
        // Only ids in CATALOG count, so entries for mounts outside the catalog never move the
        // milestones.
        int discovered = journal.discovered(CATALOG);
        List<RiderJournal.Milestone> reached = RiderJournal.milestones(discovered, CATALOG.size());

        // Advancements carry the moment. One criterion behind every entry.
        if (reached.contains(RiderJournal.Milestone.FIRST)) {
            Players.award(player, Fantasy.id("encyclopedia/" + RiderJournal.Milestone.FIRST.key()), CRITERION);
        }
        Players.award(player, Fantasy.id("encyclopedia/" + type.name()), CRITERION);
        for (RiderJournal.Milestone milestone : reached) {
            if (milestone != RiderJournal.Milestone.FIRST) {
                Players.award(player, Fantasy.id("encyclopedia/" + milestone.key()), CRITERION);
            }
        }

        if (FantasyConfigs.server().get(FantasySettings.Server.ENCYCLOPEDIA_HINT)) {
            Players.actionBar(player, class_2561.method_43469("fantasy.encyclopedia.discovered",
                    class_2561.method_43471("entity." + type.id().namespace() + "." + type.name()),
                    class_2561.method_43472("key.fantasy.encyclopedia")));
        }
        // announce always syncs with the new id, so none of its callers sync again afterwards.
        sync(player, Optional.of(type.id()));
    }

    /**
     * Sends the player's journal to their client, along with the mount just
     * {@code discovered}, if any.
     */
    public static void sync(class_3222 player, Optional<Id> discovered) {
        // A player without a journal is sent an empty one, which is not stored.
        RiderJournal journal = JournalStore.get(player.method_51469().method_8503())
                .find(player.method_5667()).orElseGet(RiderJournal::new);
        Services.PLATFORM.sendToPlayer(player, MountNetwork.JOURNAL,
                new MountNetwork.JournalPayload(List.copyOf(journal.entries()),
                        FantasyConfigs.server().get(FantasySettings.Server.ENCYCLOPEDIA_REVEAL_ALL),
                        FantasyConfigs.server().get(FantasySettings.Server.SHINY_ODDS) > 0,
                        discovered));
    }

    private static long today(class_3222 player) {
        // This takes the overworld's count and divides it by TICKS_PER_DAY. A count of 49,000
        // gives day 2.
        return player.method_51469().method_8503().method_30002().method_75260() / TICKS_PER_DAY;
    }
}

package com.galvomex.fantasy.quest;

import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.catalog.MountCatalog;
import com.galvomex.fantasy.core.quest.QuestDefinition;
import com.galvomex.fantasy.core.quest.QuestLead;
import com.galvomex.fantasy.core.quest.QuestLog;
import com.galvomex.fantasy.data.MountData;
import com.galvomex.fantasy.encyclopedia.ClientJournal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The client copy of the player's quest journal, as last synced by the server. Static; {@link #clear}
 * forgets it.
 */
public final class ClientQuests {

    /**
     * Every field is static, so the journal outlives any screen that shows it; only clear resets
     * it.
     */
    private static boolean enabled;
    private static boolean lockEncyclopedia;
    private static QuestLog log = new QuestLog();
    private static Optional<QuestLead> lead = Optional.empty();
    private static Set<UUID> revealed = Set.of();
    // Quest events waiting to be shown, oldest first. Capped so the queue can't grow without bound
    // while nobody takes them.
    private static final Deque<QuestEvent> EVENTS = new ArrayDeque<>();
    // A pending letter for the speech bubble: the latest wins, and taking it clears it.
    private static Optional<QuestLog.Letter> speech = Optional.empty();
    // A pending request to open the catalog, consumed by whoever takes it.
    private static boolean catalogRequested;
    // Bumped whenever the journal changes: a sync, a spoken letter, a read mark, or a clear.
    private static int revision;

    private ClientQuests() {
    }

    /** Applies a sync. */
    public static void accept(boolean on, boolean lockEntries, QuestLog newLog, List<QuestEvent> events,
                              Optional<QuestLead> newLead, List<UUID> newRevealed) {
        enabled = on;
        lockEncyclopedia = lockEntries;
        log = newLog;
        lead = newLead;
        // Set.copyOf keeps later changes to the caller's list out of this set. It drops duplicate
        // ids and throws on a null one.
        revealed = Set.copyOf(newRevealed);
        for (QuestEvent event : events) {
            // When the queue is full, the newest events are dropped rather than the oldest. With
            // 250 queued and 10 arriving, the last 4 of those 10 are lost.
            if (EVENTS.size() < EVENT_CAP) EVENTS.add(event);
        }
        // Every sync bumps the revision, even one that changed nothing.
        revision++;
    }

    public static boolean enabled() {
        return enabled;
    }

    public static QuestLog log() {
        return log;
    }

    public static Optional<QuestLead> lead() {
        return lead;
    }

    /** Whether the server let the player see this creature. */
    public static boolean revealed(UUID entity) {
        // With nothing revealed this answers false without a lookup.
        return !revealed.isEmpty() && revealed.contains(entity);
    }

    /** What seals {@code mount}'s entry, or empty once nothing does. */
    public static Optional<QuestDefinition> entrySeal(Id mount) {
        // There is no seal when quests are off, when entries are not locked, or when the journal
        // reveals everything.
        if (!enabled || !lockEncyclopedia || ClientJournal.revealAll()) return Optional.empty();
        // A known mount whose type is disabled in the config is never sealed. An id the catalog
        // doesn't know still goes to the quest book.
        if (MountCatalog.byId(mount).map(t -> !FantasyConfigs.enabled(t)).orElse(false)) return Optional.empty();
        return MountData.get(true).quests().entryQuest(mount, log);
    }

    /** Whether taming {@code mount} is open to this player, as the quest book reads the synced journal. */
    public static boolean entryTamingOpen(Id mount) {
        return MountData.get(true).quests().entryTamingOpen(mount, log);
    }

    /** The queued quest events, oldest first, draining the queue as it goes. */
    public static List<QuestEvent> takeEvents() {
        // The events are copied before clearing, so the list handed out stays intact.
        List<QuestEvent> taken = new ArrayList<>(EVENTS);
        EVENTS.clear();
        return taken;
    }

    private static final int EVENT_CAP = 256;

    /** Queues a letter to read in the speech bubble. */
    public static void speak(Id quest, String conversation) {
        // A newer letter replaces one that was never taken.
        speech = Optional.of(new QuestLog.Letter(quest, conversation));
        revision++;
    }

    /** Takes the pending bubble letter, if one was queued since the last take. */
    public static Optional<QuestLog.Letter> takeSpeech() {
        Optional<QuestLog.Letter> taken = speech;
        speech = Optional.empty();
        return taken;
    }

    /** Asks for the catalog to open ({@link #takeCatalogRequest}). */
    public static void requestCatalog() {
        catalogRequested = true;
    }

    /** Whether a request is pending, consuming it. */
    public static boolean takeCatalogRequest() {
        boolean requested = catalogRequested;
        catalogRequested = false;
        return requested;
    }

    /** Marks a letter read in the local journal. Returns whether that changed anything. */
    public static boolean markRead(QuestLog.Letter letter) {
        // The revision moves only when the read mark was new, so marking a letter twice does not
        // bump it.
        if (log.read(letter)) {
            revision++;
            return true;
        }
        return false;
    }

    /** The journal's revision. Never decreases; it changes whenever the journal does. */
    public static int revision() {
        return revision;
    }

    /** Forgets everything, so no journal carries over. */
    public static void clear() {
        enabled = false;
        lockEncyclopedia = false;
        log = new QuestLog();
        lead = Optional.empty();
        revealed = Set.of();
        EVENTS.clear();
        speech = Optional.empty();
        catalogRequested = false;
        // The revision is bumped rather than reset, so anyone holding an older value sees the
        // clear as a change.
        revision++;
    }
}

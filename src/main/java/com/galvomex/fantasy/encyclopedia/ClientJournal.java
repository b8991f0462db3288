package com.galvomex.fantasy.encyclopedia;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.encyclopedia.RiderJournal;

import java.util.List;
import java.util.Optional;

/** The client's copy of the rider journal the server sent. */
public final class ClientJournal {
    private static RiderJournal journal = new RiderJournal();
    private static boolean revealAll;
    private static boolean shinies;
    /** The most recently discovered mount, until it is taken. */
    private static Optional<Id> justDiscovered = Optional.empty();
    /** Bumped on every change. */
    private static int revision;

    private ClientJournal() {
    }

    /** Replaces the journal with the server's entries; a pending discovery is kept when none is given. */
    public static void accept(List<RiderJournal.Entry> entries, boolean showAll, boolean makesShinies,
                              Optional<Id> discovered) {
        journal = RiderJournal.of(entries);
        revealAll = showAll;
        shinies = makesShinies;
        // An empty discovery leaves a pending one in place, so an update arriving before it is
        // taken does not erase it.
        if (discovered.isPresent()) {
            justDiscovered = discovered;
        }
        // Bumped on every update even when nothing differs, so readers comparing revisions refresh
        // after each server message.
        revision++;
    }

    public static RiderJournal journal() {
        return journal;
    }

    /** May the page reveal this mount at all? */
    public static boolean unlocked(Id mount) {
        return revealAll || journal.knows(mount);
    }

    /** May a shiny of this mount be drawn? Only a sighting earns it. */
    public static boolean shinyUnlocked(Id mount) {
        // revealAll unlocks every shiny; otherwise a mount with no entry stays locked.
        return revealAll || journal.entry(mount).map(RiderJournal.Entry::shinySighted).orElse(false);
    }

    public static boolean shinies() {
        return shinies;
    }

    /** A known mount not yet marked seen. */
    public static boolean isNew(Id mount) {
        // A mount with no entry is not new; only a known entry not yet seen counts.
        return journal.entry(mount).map(e -> !e.seen()).orElse(false);
    }

    /** Marks the mount seen; true if that changed anything. */
    public static boolean markSeen(Id mount) {
        // Revision moves only when the journal reports a real change, so repeated marks force no
        // refresh.
        if (journal.markSeen(mount)) {
            revision++;
            return true;
        }
        return false;
    }

    public static boolean revealAll() {
        return revealAll;
    }

    /** Returns the pending discovery and clears it, so the next read finds none left. */
    public static Optional<Id> takeJustDiscovered() {
        Optional<Id> taken = justDiscovered;
        justDiscovered = Optional.empty();
        return taken;
    }

    public static int revision() {
        return revision;
    }

    /** Resets to an empty journal. */
    public static void clear() {
        journal = new RiderJournal();
        revealAll = false;
        shinies = false;
        justDiscovered = Optional.empty();
        // Clearing also bumps the revision, so anything built on the old journal sees a change.
        revision++;
    }
}

package com.galvomex.fantasy.core.encyclopedia;

import com.galvomex.fantasy.core.Id;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

/**
 * A rider's field log — which mounts they have discovered, and what they
 * witnessed, tamed, sighted shining or mastered.
 *
 * <p>The facts in {@link MountFacts} describe what a mount CAN do; the journal
 * records what THIS rider has learned. Pure data, no platform types.
 */
public final class RiderJournal {

    /** The most mounts one journal remembers — a corrupt or hostile store cannot grow it without end. */
    public static final int MAX_ENTRIES = 512;

    /** The longest mount id accepted. */
    public static final int MAX_ID_LENGTH = 128;

    /** The most habits one entry remembers. */
    public static final int MAX_HABITS = 64;

    /** The longest habit key an entry keeps. */
    public static final int MAX_HABIT_LENGTH = 32;

    /**
     * One mount's entry.
     *
     * @param shiny      When, if ever, this rider saw this mount wearing a
     *                   shiny roll.
     * @param masteredOn When, if ever, the rider mastered it.
     */
    public record Entry(Id mount, long day, boolean tamed, boolean seen, List<String> habits,
            OptionalLong shiny, OptionalLong masteredOn) {

        /**
         * The constructor normalizes rather than rejects, so a damaged stored entry still loads in
         * a usable form.
         */
        public Entry {
            Objects.requireNonNull(mount, "mount");
            Objects.requireNonNull(shiny, "shiny");
            Objects.requireNonNull(masteredOn, "masteredOn");
            day = Math.max(0, day);
            // A negative day is a corrupt store; clamp it to zero.
            shiny = shiny.isPresent() && shiny.getAsLong() < 0 ? OptionalLong.of(0) : shiny;
            // A negative mastery date is clamped to zero, like the day and the shiny date.
            masteredOn = masteredOn.isPresent() && masteredOn.getAsLong() < 0 ? OptionalLong.of(0) : masteredOn;
            // Mastery implies a taming — a record that says "mastered but
            // never tamed" would be a contradiction.
            tamed = tamed || masteredOn.isPresent();
            // Null, empty and overlong habits are dropped, and repeats keep their first position.
            // The cap applies after filtering, so ["a", "", "a", "b"] becomes ["a", "b"]. A null
            // list fails here.
            List<String> kept = new ArrayList<>();
            for (String habit : habits) {
                if (habit == null || habit.isEmpty() || habit.length() > MAX_HABIT_LENGTH) {
                    continue;
                }
                if (!kept.contains(habit) && kept.size() < MAX_HABITS) {
                    kept.add(habit);
                }
            }
            habits = List.copyOf(kept);
        }

        public Entry(Id mount, long day, boolean tamed, boolean seen, List<String> habits, OptionalLong shiny) {
            this(mount, day, tamed, seen, habits, shiny, OptionalLong.empty());
        }

        public Entry(Id mount, long day, boolean tamed, boolean seen, List<String> habits) {
            this(mount, day, tamed, seen, habits, OptionalLong.empty());
        }

        /** A fresh entry — known, nothing learned yet. */
        public Entry(Id mount, long day, boolean tamed, boolean seen) {
            this(mount, day, tamed, seen, List.of());
        }

        /** Has the rider witnessed this habit? */
        public boolean witnessed(String habit) {
            return habits.contains(habit);
        }

        /** True once any shiny sighting is on record. */
        public boolean shinySighted() {
            return shiny.isPresent();
        }

        /** True once this rider has mastered the mount. */
        public boolean mastered() {
            return masteredOn.isPresent();
        }

        /** Union of two entries for the same mount: the sooner discovery, any learned fact, every habit. */
        public Entry mergedWith(Entry other) {
            // The constructor filters the combined habits again, so duplicates collapse and
            // MAX_HABITS still holds. The mount id of this entry is kept.
            List<String> both = new ArrayList<>(habits);
            both.addAll(other.habits);
            // An entry is seen only if both are seen, so news from either side shows the page as
            // unread again.
            return new Entry(mount, Math.min(day, other.day), tamed || other.tamed, seen && other.seen, both,
                    earlier(shiny, other.shiny), earlier(masteredOn, other.masteredOn));
        }

        private static OptionalLong earlier(OptionalLong a, OptionalLong b) {
            // Empty only when both are empty; otherwise the earlier date wins.
            return a.isEmpty() ? b : b.isEmpty() ? a : OptionalLong.of(Math.min(a.getAsLong(), b.getAsLong()));
        }
    }

    /**
     * Discovery progress lines: three counted waypoints plus the full set,
     * relative to the loaded pack.
     */
    public enum Milestone {
        /**
         * The count of ALL is never read, because reached() handles ALL on its own.
         */
        FIRST("root", 1), TEN("discover_10", 10), TWENTY_FIVE("discover_25", 25), ALL("discover_all", 0);

        private final String key;
        private final int count;

        Milestone(String key, int count) {
            this.key = key;
            this.count = count;
        }

        /** Stable id for progress keys. */
        public String key() {
            return key;
        }

        /**
         * Has the journal reached this waypoint, given
         * {@code discovered} mounts of {@code total} loaded?
         *
         * <p>A counted waypoint larger than a known pack is never reached, so
         * a small pack does not offer a milestone it cannot satisfy.
         */
        public boolean reached(int discovered, int total) {
            // ALL needs a known, non-empty pack. With zero total it is never reached.
            if (this == ALL) {
                return total > 0 && discovered >= total;
            }
            // In a pack of 8, FIRST is reached at 1 and TEN never is. With an unknown total (0 or
            // less) only the discovered count matters.
            return discovered >= count && (total <= 0 || count <= total);
        }
    }

    /**
     * Insertion order is discovery order. Both entries() and equals depend on it.
     */
    private final Map<Id, Entry> entries = new LinkedHashMap<>();

    /** A journal from stored entries; entries for the same mount are merged. */
    public static RiderJournal of(Collection<Entry> entries) {
        RiderJournal journal = new RiderJournal();
        for (Entry entry : entries) {
            // Once full, new mounts are skipped, but repeats of kept mounts still merge. The first
            // 512 distinct mounts in input order stay.
            if (journal.entries.size() >= MAX_ENTRIES && !journal.entries.containsKey(entry.mount())) {
                continue;
            }
            journal.entries.merge(entry.mount(), entry, Entry::mergedWith);
        }
        return journal;
    }

    /** The entry for a mount, when this rider has discovered it. */
    public Optional<Entry> entry(Id mount) {
        return Optional.ofNullable(entries.get(mount));
    }

    /** True once this rider has discovered the mount at all. */
    public boolean knows(Id mount) {
        return entries.containsKey(mount);
    }

    /** Every entry — the full field log, known mounts only. */
    public Collection<Entry> entries() {
        return Collections.unmodifiableCollection(entries.values());
    }

    /** True while nothing has been discovered. */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Record that the mount is known, dated on first discovery.
     *
     * @return true exactly when this opened a new entry.
     */
    public boolean discover(Id mount, long day) {
        // At the cap this returns false without recording anything.
        if (entries.containsKey(mount) || entries.size() >= MAX_ENTRIES) {
            return false;
        }
        entries.put(mount, new Entry(mount, day, false, false));
        return true;
    }

    /**
     * Record a taming — the entry is created if absent, so a mount tamed
     * without a prior sighting is still a discovery.
     *
     * @return true when this opened a new entry or the mount was not tamed before.
     */
    public boolean markTamed(Id mount, long day) {
        // If the journal is full and the mount is unknown, discover fails and entry is null, so
        // nothing is tamed.
        boolean discovered = discover(mount, day);
        Entry entry = entries.get(mount);

        if (entry == null || entry.tamed()) {
            return discovered;
        }

        // The original discovery day is kept, not the taming day.
        entries.put(mount, new Entry(mount, entry.day(), true, entry.seen(), entry.habits(),
                entry.shiny(), entry.masteredOn()));
        return true;
    }

    /**
     * Record a witnessed habit. Every new habit clears the entry's "seen" flag.
     *
     * @return true exactly when this habit was new to this entry.
     */
    public boolean witness(Id mount, String habit, long day) {
        // The entry is opened even if the habit is then rejected below.
        discover(mount, day);
        Entry entry = entries.get(mount);

        if (entry == null || entry.witnessed(habit) || entry.habits()
                .size() >= MAX_HABITS) {
            return false;
        }
        // Empty or overlong habit keys are ignored.
        if (habit.isEmpty() || habit.length() > MAX_HABIT_LENGTH) {
            return false;
        }

        List<String> habits = new ArrayList<>(entry.habits());
        habits.add(habit);
        // Clearing seen marks the page as having news for the rider.
        entries.put(mount, new Entry(mount, entry.day(), entry.tamed(), false, habits, entry.shiny(),
                entry.masteredOn()));
        return true;
    }

    /**
     * Record that the rider saw it wear the shiny roll. Dated once: the entry
     * keeps the rider's first sighting.
     *
     * @return true exactly when this was this rider's first sighting.
     */
    public boolean sightShiny(Id mount, long day) {
        discover(mount, day);
        Entry entry = entries.get(mount);

        if (entry == null || entry.shinySighted()) {
            return false;
        }

        // A first shiny sighting also clears seen, just as a new habit does.
        entries.put(mount, new Entry(mount, entry.day(), entry.tamed(), false, entry.habits(),
                OptionalLong.of(day), entry.masteredOn()));
        return true;
    }

    /** Mark the entry as seen — call when the page was shown. */
    public boolean markSeen(Id mount) {
        // This never creates an entry; an unknown mount returns false.
        Entry entry = entries.get(mount);

        if (entry == null || entry.seen()) {
            return false;
        }

        entries.put(mount, new Entry(mount, entry.day(), entry.tamed(), true, entry.habits(),
                entry.shiny(), entry.masteredOn()));
        return true;
    }

    /**
     * Record that the rider mastered the mount — implying the taming first.
     *
     * @return true exactly when the rider had NOT mastered this mount before.
     */
    public boolean markMastered(Id mount, long day) {
        // Taming first makes sure the entry exists and is tamed before the mastery date is set.
        markTamed(mount, day);
        Entry entry = entries.get(mount);

        if (entry == null || entry.mastered()) {
            return false;
        }

        // The mastery date is never before discovery. Discovered on day 10 and mastered on day 3
        // stores day 10.
        entries.put(mount, new Entry(mount, entry.day(), true, entry.seen(), entry.habits(), entry.shiny(),
                OptionalLong.of(Math.max(entry.day(), day))));
        return true;
    }

    /** Drop a known mount. True if it was known. */
    public boolean forget(Id mount) {
        return entries.remove(mount) != null;
    }

    /** Forget every mount. */
    public void clear() {
        entries.clear();
    }

    /**
     * How many of the mounts in {@code catalog} this rider has discovered.
     */
    public int discovered(Set<Id> catalog) {
        int count = 0;
        // Mounts not in the catalog, such as ones no longer in the loaded pack, are not counted.
        for (Id id : entries.keySet()) {
            if (catalog.contains(id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * How many of the mounts in {@code catalog} this rider has tamed.
     */
    public int tamed(Set<Id> catalog) {
        int count = 0;
        for (Entry entry : entries.values()) {
            if (entry.tamed() && catalog.contains(entry.mount())) {
                count++;
            }
        }
        return count;
    }

    /**
     * How many of the mounts in {@code catalog} this rider has sighted
     * shining.
     */
    public int shiniesSighted(Set<Id> catalog) {
        int count = 0;
        for (Entry entry : entries.values()) {
            if (entry.shinySighted() && catalog.contains(entry.mount())) {
                count++;
            }
        }
        return count;
    }

    /**
     * How many of the mounts in {@code catalog} this rider has mastered.
     */
    public int mastered(Set<Id> catalog) {
        int count = 0;
        for (Entry entry : entries.values()) {
            if (entry.mastered() && catalog.contains(entry.mount())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The milestones a pack of {@code total} mounts has reached at this
     * many discovered. Maths only, so it needs no registry.
     */
    public static List<Milestone> milestones(int discovered, int total) {
        // Milestones come back in declaration order: FIRST, TEN, TWENTY_FIVE, then ALL.
        List<Milestone> reached = new ArrayList<>();
        for (Milestone milestone : Milestone.values()) {
            if (milestone.reached(discovered, total)) {
                reached.add(milestone);
            }
        }
        return reached;
    }

    @Override
    public boolean equals(Object other) {
        // Equality depends on order, so the same entries discovered in a different order are not
        // equal.
        return other instanceof RiderJournal journal
                && List.copyOf(entries.values())
                .equals(List.copyOf(journal.entries.values()));
    }

    @Override
    public int hashCode() {
        // Hashes the same ordered list that equals compares, keeping the two consistent.
        return List.copyOf(entries.values())
                .hashCode();
    }

    @Override
    public String toString() {
        return "RiderJournal" + entries.values();
    }
}

package com.galvomex.fantasy.core.taming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Players recently seen, so a trust can be offered from a list instead of a
 * typed name. Keeps the rules: recency, a cap, and only names of players
 * online right now in the offers.
 */
public final class RecentCompany {

    /** How long a sighting stays on the list: 30 minutes. */
    public static final long MEMORY_MILLIS = 30 * 60 * 1000L;

    /** How many sightings are kept; one more drops the oldest. */
    public static final int MAX = 32;

    /**
     * One remembered sighting.
     *
     * @param id the player
     * @param name the name at the sighting (empty when unknown)
     * @param seenAt millis of the sighting
     */
    public record Sighting(UUID id, String name, long seenAt) {

        public Sighting {
            Objects.requireNonNull(id, "id");
            // An unknown name becomes "", which keeps the name comparison in ORDER away from null.
            name = name == null ? "" : name;
        }

    }

    /** Most recent first; ties broken by name, id last. */
    private static final Comparator<Sighting> ORDER =
            Comparator.comparingLong(Sighting::seenAt).reversed()
                    .thenComparing(Sighting::name, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Sighting::id);

    private final Map<UUID, Sighting> seen = new HashMap<>();

    /**
     * Records (or refreshes) one sighting. Evicts the stalest sighting when
     * the list grows past {@link #MAX}.
     */
    public void saw(UUID player, String name, long now) {
        Objects.requireNonNull(player, "player");
        // Keyed by player, so a new sighting replaces the old one and each player holds at most
        // one slot.
        seen.put(player, new Sighting(player, name, now));
        // Each call adds at most one entry, so removing one brings the map back to MAX. The
        // removed entry can be the one just added if its time is older than every other.
        if (seen.size() > MAX) {
            seen.values().stream().min(Comparator.comparingLong(Sighting::seenAt))
                    .ifPresent(stalest -> seen.remove(stalest.id()));
        }
    }

    /**
     * The sightings still on the list, freshest first; lapsed sightings are
     * dropped as the list is read.
     */
    public List<Sighting> recent(long now) {
        // Reading mutates: lapsed sightings are removed from the map here, not just filtered out
        // of the result.
        forgetBefore(now - MEMORY_MILLIS);
        var list = new ArrayList<>(seen.values());
        list.sort(ORDER);
        return Collections.unmodifiableList(list);
    }

    /**
     * The players to offer for trust: recent, not the asker, not already
     * trusted, and online with a valid name. Empty once 16 are trusted.
     *
     * @param onlineName name lookup that answers only for players online right
     *                   now
     */
    public List<Sighting> offers(long now, UUID self, Set<UUID> trusted,
            Function<UUID, Optional<String>> onlineName) {
        // The cap is on the size of the set passed in, independent of RecentCompany.MAX.
        if (trusted.size() >= 16) {
            return List.of();
        }
        var offers = new ArrayList<Sighting>();
        for (var sighting : recent(now)) {
            if (sighting.id().equals(self) || trusted.contains(sighting.id())) {
                continue;
            }
            // A player with no online name, or whose name fails TrustList.isValidName, is skipped
            // entirely.
            var online = onlineName.apply(sighting.id())
                    .filter(TrustList::isValidName);
            // Offer the name the player has online now, not the remembered one.
            online.ifPresent(name -> offers.add(
                    new Sighting(sighting.id(), name, sighting.seenAt())));
        }
        return Collections.unmodifiableList(offers);
    }

    /** Looks one sighting up, dropping lapsed ones first. */
    public Optional<Sighting> find(UUID player, long now) {
        // Expiry is applied before the lookup, so a lapsed sighting is never returned.
        forgetBefore(now - MEMORY_MILLIS);
        return Optional.ofNullable(seen.get(player));
    }

    /** @return whether any sighting is on record (fresh or merely present) */
    public boolean isEmpty() {
        // Nothing is expired here. This can be false while recent() returns an empty list.
        return seen.isEmpty();
    }

    /** Wipes the list. */
    public void clear() {
        seen.clear();
    }

    private void forgetBefore(long cutoff) {
        // The cutoff is strict: a sighting exactly MEMORY_MILLIS old is still kept.
        seen.values().removeIf(sighting -> sighting.seenAt() < cutoff);
    }

}

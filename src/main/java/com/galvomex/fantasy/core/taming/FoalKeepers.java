package com.galvomex.fantasy.core.taming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Who may tame a foal: a few keepers, plus trusted players a keeper names.
 * Pure list math.
 *
 * <ul>
 *   <li><b>Keepers.</b> At most {@link #MAX_KEEPERS}, kept in the order they
 *       were added.
 *   <li><b>Trusted.</b> At most {@link #MAX_TRUSTED}. Trusting a keeper is a
 *       no-op, since keepers already may.
 * </ul>
 *
 * <p>Empty = open: a foal nobody has claimed may be tamed by anybody.</p>
 */
public final class FoalKeepers {

    /** Named keepers at most. */
    public static final int MAX_KEEPERS = 3;

    /** Trusted players at most. */
    public static final int MAX_TRUSTED = 32;

    /**
     * Insertion-ordered sets give breeder() its "first added" keeper and keep the list views
     * oldest first. Re-adding a member leaves its place unchanged.
     */
    private final Set<UUID> keepers = new LinkedHashSet<>();
    private final Set<UUID> trusted = new LinkedHashSet<>();

    /** @return whether nobody has a claim yet */
    public boolean isEmpty() {
        return keepers.isEmpty() && trusted.isEmpty();
    }

    /**
     * Join the keepers. A trusted player who becomes a keeper leaves the
     * trusted list. Does nothing once {@link #MAX_KEEPERS} are named.
     */
    public void addKeeper(UUID player) {
        // A null player is ignored. At the cap this returns early, even for someone who is already
        // a keeper.
        if (player == null || keepers.size() >= MAX_KEEPERS) {
            return;
        }
        keepers.add(player);
        // A player is never both keeper and trusted. Promotion removes the trusted entry.
        trusted.remove(player);
    }

    /**
     * Trust a player. Keepers are not added, and nobody is added once
     * {@link #MAX_TRUSTED} are trusted.
     */
    public void addTrusted(UUID player) {
        // The same disjointness from the other side: a keeper is never also put on the trusted
        // list.
        if (player == null || keepers.contains(player) || trusted.size() >= MAX_TRUSTED) {
            return;
        }
        trusted.add(player);
    }

    /**
     * Whether this player may tame: always when nobody has a claim, else when
     * a keeper, or when trusted and trust counts.
     *
     * @param trustCounts whether trusted players count for this check
     */
    public boolean mayTame(UUID player, boolean trustCounts) {
        Objects.requireNonNull(player, "player");
        // Only an empty claim is open. With trusted players but no keepers, and trustCounts false,
        // nobody may tame.
        return isEmpty() || keepers.contains(player)
                || trustCounts && trusted.contains(player);
    }

    /** @return the first keeper added, if any */
    public Optional<UUID> breeder() {
        return keepers.isEmpty()
                ? Optional.empty() : Optional.of(keepers.iterator().next());
    }

    /** @return the keepers in insertion order: oldest first */
    public List<UUID> keepers() {
        // The returned list is a snapshot. Later adds and clears do not show through.
        return Collections.unmodifiableList(new ArrayList<>(keepers));
    }

    /** @return the trusted, insertion order: oldest first */
    public List<UUID> trusted() {
        return Collections.unmodifiableList(new ArrayList<>(trusted));
    }

    /** Forgets all keepers and trusted players. */
    public void clear() {
        keepers.clear();
        trusted.clear();
    }

}

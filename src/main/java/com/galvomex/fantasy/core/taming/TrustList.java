package com.galvomex.fantasy.core.taming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Who has been granted trust, with the name remembered for each.
 * The owner is implicit and never stored here.
 *
 * <p>Encoding: {@code UUID<space>name} entries joined by {@code ';'}.
 */
public final class TrustList {

    /** Most players a list holds. */
    public static final int MAX = 16;

    /** Minecraft name grammar: 1 to 16 characters of letters, digits and '_'. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    /**
     * Insertion order is the grant order that entries(), encode() and encodeIds() report; putting
     * an existing id again, as a name refresh does, keeps its place.
     */
    private final Map<UUID, String> players = new LinkedHashMap<>();

    /** One trusted player and the name remembered for them; a missing name is empty. */
    public record Entry(UUID id, String name) {
        public Entry {
            Objects.requireNonNull(id, "id");
            name = name == null ? "" : name;
        }
    }

    /** The outcome of a grant. */
    public enum AddResult {
        /** The grant stands. */
        ADDED,
        /** Already trusted; the name may have been refreshed. */
        ALREADY_TRUSTED,
        /** The list is at {@link #MAX}. */
        FULL,
        /** This is the owner; nothing to write down. */
        OWNER
    }

    public boolean contains(UUID player) {
        return players.containsKey(player);
    }

    public boolean isEmpty() {
        return players.isEmpty();
    }

    public int size() {
        return players.size();
    }

    /** Every entry in grant order, unmodifiably. */
    public List<Entry> entries() {
        List<Entry> list = new ArrayList<>(players.size());
        players.forEach((id, name) -> list.add(new Entry(id, name)));
        return Collections.unmodifiableList(list);
    }

    /**
     * Grants trust. The owner is never recorded, and a full list refuses rather than
     * dropping an older grant.
     */
    public AddResult add(UUID player, String name, UUID owner) {
        Objects.requireNonNull(player, "player");
        // A null owner equals no player, so nobody is then treated as the owner. This is checked
        // first, so the owner gets OWNER even when the list is full.
        if (player.equals(owner)) {
            return AddResult.OWNER;
        }
        if (players.containsKey(player)) {
            // A stale name is worth refreshing, but the grant itself stands.
            players.put(player, cleanName(name, players.get(player)));
            return AddResult.ALREADY_TRUSTED;
        }
        // Only new players are checked against MAX, so a full list still refreshes the names of
        // players already on it.
        if (players.size() >= MAX) {
            return AddResult.FULL;
        }
        players.put(player, cleanName(name, ""));
        return AddResult.ADDED;
    }

    public boolean remove(UUID player) {
        return players.remove(player) != null;
    }

    public void clear() {
        players.clear();
    }

    /**
     * Replaces a remembered name. Unknown players, invalid names and unchanged names are
     * ignored.
     */
    public boolean rename(UUID player, String name) {
        String stored = players.get(player);
        // isValidName rejects null before equals is reached.
        if (stored == null || !isValidName(name) || name.equals(stored)) {
            return false;
        }
        players.put(player, name);
        return true;
    }

    /** True for names Minecraft would accept. */
    public static boolean isValidName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /** {@code UUID name;UUID name} in grant order. */
    public String encode() {
        StringBuilder text = new StringBuilder();
        players.forEach((id, name) -> {
            // A separator goes before every entry but the first, so an empty list encodes as an
            // empty string.
            if (!text.isEmpty()) {
                text.append(';');
            }
            text.append(id).append(' ').append(name);
        });
        return text.toString();
    }

    /** Just the ids, joined by {@code ';'}. */
    public String encodeIds() {
        StringBuilder text = new StringBuilder();
        players.keySet().forEach(id -> {
            if (!text.isEmpty()) {
                text.append(';');
            }
            text.append(id);
        });
        return text.toString();
    }

    /** {@link #decode} that keeps an already known name for any entry read without one. */
    public void decodeKeepingNames(String text) {
        // Copied before decode clears the map.
        Map<UUID, String> known = new LinkedHashMap<>(players);
        decode(text);
        // Only ids known before get their old name back; new ids read without a name stay empty.
        players.replaceAll((id, name) -> name.isEmpty() ? known.getOrDefault(id, "") : name);
    }

    /** Folds names gathered elsewhere in. */
    public void learnNames(List<Entry> entries) {
        for (Entry entry : entries) {
            // rename ignores unknown ids, so this never adds a player.
            rename(entry.id(), entry.name());
        }
    }

    /**
     * Decodes, skipping entries no longer parsable so one bad id never costs the rest.
     * Replaces whatever was held.
     */
    public void decode(String text) {
        players.clear();
        if (text == null || text.isEmpty()) {
            return;
        }
        // split drops trailing empty parts; an empty part elsewhere fails UUID parsing and is
        // skipped. A repeated id keeps its first place and takes its last name.
        for (String part : text.split(";")) {
            // Reading stops once MAX ids are held. Only parsed ids count, so corrupt parts use up
            // no room.
            if (players.size() >= MAX) {
                return;
            }
            int space = part.indexOf(' ');
            String id = space < 0 ? part : part.substring(0, space);
            // The name is everything after the first space. A name that fails the grammar, such as
            // the empty one encode writes, is read as empty and the id is still kept.
            String name = space < 0 ? "" : part.substring(space + 1);
            try {
                players.put(UUID.fromString(id), isValidName(name) ? name : "");
            } catch (IllegalArgumentException ignored) {
                // One corrupt uuid must not void everyone granted after it.
            }
        }
    }

    /** Keeps a remembered name rather than overwriting it with nothing. */
    private static String cleanName(String name, String fallback) {
        return isValidName(name) ? name : fallback;
    }
}

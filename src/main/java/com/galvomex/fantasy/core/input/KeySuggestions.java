package com.galvomex.fantasy.core.input;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Suggests a free key for each Fantasy action by priority: the binding's own
 * preferred extras first, then the fallback list, never colliding with the
 * claimed bindings or with another suggested binding. Pure over key names;
 * bindings with no free candidate are simply left out of the result.
 */
public final class KeySuggestions {

    private static final Map<String, List<SpareKey>> PREFERRED = Map.of(
            "key.fantasy.descend", List.of(SpareKey.GRAVE),
            "key.fantasy.ability_1", List.of(SpareKey.MOUSE_5),
            "key.fantasy.ability_2", List.of(SpareKey.MOUSE_4),
            "key.fantasy.ability_3", List.of(SpareKey.NUMPAD_7),
            "key.fantasy.gunner", List.of(SpareKey.PERIOD),
            "key.fantasy.mount_profile", List.of(SpareKey.SEMICOLON),
            "key.fantasy.encyclopedia", List.of(SpareKey.APOSTROPHE),
            "key.fantasy.quest_journal", List.of(SpareKey.COMMA));

    /** Spares tried in order when a binding's preferred keys are all taken. */
    private static final List<SpareKey> FALLBACK = List.of(
            SpareKey.GRAVE, SpareKey.SEMICOLON, SpareKey.APOSTROPHE, SpareKey.COMMA, SpareKey.PERIOD,
            SpareKey.NUMPAD_7, SpareKey.NUMPAD_8, SpareKey.NUMPAD_9,
            SpareKey.INSERT, SpareKey.HOME, SpareKey.END,
            SpareKey.MOUSE_5, SpareKey.MOUSE_4);

    private KeySuggestions() {}

    public static Map<String, SpareKey> suggest(List<String> bindings, Set<SpareKey> taken) {
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, hence the
        // branch. The copy also leaves the caller's set untouched.
        final Set<SpareKey> used = taken.isEmpty()
                ? EnumSet.noneOf(SpareKey.class) : EnumSet.copyOf(taken);
        final Map<String, SpareKey> picked = new LinkedHashMap<>();
        for (String binding : bindings) {
            // A binding missing from PREFERRED goes straight to the fallback list.
            SpareKey key = first(PREFERRED.getOrDefault(binding, List.of()), used);
            if (key == null) key = first(FALLBACK, used);
            if (key != null) {
                // Claimed before the next binding is tried, so two bindings never share a key.
                // Earlier bindings in the list win contested keys.
                used.add(key);
                // A repeated binding name overwrites its earlier pick, but the earlier key stays
                // claimed.
                picked.put(binding, key);
            }
        }
        return picked;
    }

    /**
     * Null when every key in the list is already used.
     */
    private static SpareKey first(List<SpareKey> keys, Set<SpareKey> used) {
        for (SpareKey key : keys) {
            if (!used.contains(key)) return key;
        }
        return null;
    }
}

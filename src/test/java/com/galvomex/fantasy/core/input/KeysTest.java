package com.galvomex.fantasy.core.input;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.galvomex.fantasy.core.input.SpareKey.*;
import static org.junit.jupiter.api.Assertions.*;

class KeysTest {

    @Test
    void ownerSearchPutsNamedNamespacesFirstThenVanillaThenSorted() {
        Set<String> known = Set.of("zeta", "fantasy", "minecraft", "alpha", "misc");
        assertEquals(List.of("fantasy", "misc", "minecraft", "alpha", "zeta"),
                KeyOwnerSearch.order("key.fantasy..descend", "key.categories:misc/x", known));
        // vanilla only when known; a namespace in the name never repeats
        assertEquals(List.of("zeta", "alpha"), KeyOwnerSearch.order("zeta.zeta", "c", Set.of("alpha", "zeta")));
    }

    @Test
    void suggestionsPreferOwnKeysThenFallbackWithoutSharing() {
        Map<String, SpareKey> picked = KeySuggestions.suggest(List.of(
                "key.fantasy.descend", "key.fantasy.ability_1", "key.other.thing", "key.fantasy.mount_profile"),
                Set.of(MOUSE_5));
        // descend gets its own GRAVE; ability_1's MOUSE_5 is taken so it falls back past GRAVE
        assertEquals(GRAVE, picked.get("key.fantasy.descend"));
        assertEquals(SEMICOLON, picked.get("key.fantasy.ability_1"));
        assertEquals(APOSTROPHE, picked.get("key.other.thing"));
        // mount_profile's SEMICOLON was handed out above, so it too falls back
        assertEquals(COMMA, picked.get("key.fantasy.mount_profile"));
        assertEquals(List.of("key.fantasy.descend", "key.fantasy.ability_1", "key.other.thing",
                "key.fantasy.mount_profile"), List.copyOf(picked.keySet()));
        assertEquals(Map.of(), KeySuggestions.suggest(List.of("a"), Set.of(SpareKey.values())));
        // thirteen spares: the fourteenth binding is left out
        List<String> many = java.util.stream.IntStream.range(0, 14).mapToObj(i -> "b" + i).toList();
        Map<String, SpareKey> all = KeySuggestions.suggest(many, Set.of());
        assertEquals(13, Set.copyOf(all.values()).size());
        assertFalse(all.containsKey("b13"));
    }
}

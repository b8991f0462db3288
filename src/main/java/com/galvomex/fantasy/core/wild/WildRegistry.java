package com.galvomex.fantasy.core.wild;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.wild.kind.WildKinds;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The wild behaviour kinds a pack accepts, by namespaced id.
 */
public final class WildRegistry {

    /** Turns authored JSON into a ready behaviour. */
    @FunctionalInterface
    public interface Factory {

        /** Read the kind's own fields. */
        WildBehavior create(JsonObjectReader spec);
    }

    /**
     * A TreeMap keeps ids in sorted order for ids() and for the "known:" list in parse errors.
     * This requires Id keys to be mutually comparable.
     */
    private final Map<Id, Factory> factories = new TreeMap<>();

    /** A registry seeded with every built-in behaviour kind. */
    public static WildRegistry builtins() {
        WildRegistry registry = new WildRegistry();
        WildKinds.registerAll(registry);
        return registry;
    }

    /** Register a kind under {@code id}; one id maps to exactly one factory. */
    public WildRegistry register(Id id, Factory factory) {
        // putIfAbsent leaves the first factory in place. A second registration for the same id
        // fails rather than replacing it.
        if (factories.putIfAbsent(id, factory) != null) {
            throw new IllegalStateException("Wild behaviour kind " + id + " is already registered");
        }
        return this;
    }

    /** The factory for {@code id}, if registered. */
    public Optional<Factory> factory(Id id) {
        return Optional.ofNullable(factories.get(id));
    }

    /** Every registered kind id, sorted. */
    public Set<Id> ids() {
        // A live view of the map, so kinds registered later show up in it too.
        return factories.keySet();
    }
}

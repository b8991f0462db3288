package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * The registered ability ids, each with a {@link Ability} factory that
 * builds that ability from its own parameters. {@link #builtins()} returns a
 * registry preloaded with the built-in abilities.
 */
public final class AbilityRegistry {

    /** Builds an ability from a parsed {@code params} object. */
    @FunctionalInterface
    public interface Factory {

        Ability create(JsonObjectReader params);

        /** Default used when {@code cooldown_ticks} is omitted. */
        default int defaultCooldownTicks() {
            return 0;
        }

        /** Wraps {@code factory} with a default cooldown. */
        static Factory withCooldown(int cooldownTicks, Factory factory) {
            // Delegates create unchanged and overrides only the default cooldown.
            return new Factory() {
                @Override
                public Ability create(JsonObjectReader params) {
                    return factory.create(params);
                }

                @Override
                public int defaultCooldownTicks() {
                    return cooldownTicks;
                }
            };
        }
    }

    /**
     * A TreeMap keeps ids in Id's natural order, so ids() and the "known:" list in parse errors
     * are sorted. A null id cannot be stored.
     */
    private final Map<Id, Factory> factories = new TreeMap<>();

    /** A registry preloaded with every built-in ability. */
    public static AbilityRegistry builtins() {
        var registry = new AbilityRegistry();
        BuiltinAbilities.registerAll(registry);
        return registry;
    }

    public AbilityRegistry register(Id id, Factory factory) {
        // A duplicate id throws and keeps the first factory registered. Returns this so
        // registrations can be chained.
        if (factories.putIfAbsent(id, factory) != null) {
            throw new IllegalStateException(
                    "Ability " + id + " is already registered");
        }
        return this;
    }

    public Optional<Factory> factory(Id id) {
        return Optional.ofNullable(factories.get(id));
    }

    public Set<Id> ids() {
        // This is a live sorted view of the map, so later registrations appear in it.
        return factories.keySet();
    }
}

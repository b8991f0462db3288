package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.Id;
import com.galvomex.fantasy.core.json.JsonObjectReader;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * One slotted ability: {@code unlock_level} gates access (validated
 * {@code 1..MAX_UNLOCK_LEVEL}), {@code display} names the stat page,
 * {@code icon} is its item, and {@code numbers} holds the numbers read from
 * the entry.
 */
public record AbilitySpec(Id id, Optional<AbilityKey> key, int cooldownTicks,
        Ability ability, int unlockLevel, Id display,
        Map<String, JsonObjectReader.NumberParam> numbers,
        Optional<Id> icon) {

    /** The highest allowed unlock level. */
    public static final int MAX_UNLOCK_LEVEL = 100;

    /**
     * Canonical constructor — validates every field and stores {@code numbers}
     * as an unmodifiable {@link Map#copyOf copyOf}, whatever map a caller supplies.
     */
    public AbilitySpec {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(ability, "ability");
        Objects.requireNonNull(display, "display");
        if (cooldownTicks < 0) {
            throw new IllegalArgumentException("cooldownTicks must be >= 0");
        }
        if (unlockLevel < 1 || unlockLevel > MAX_UNLOCK_LEVEL) {
            // The message's 100 matches MAX_UNLOCK_LEVEL.
            throw new IllegalArgumentException("unlockLevel must be 1..100");
        }
        // Map.copyOf also rejects null keys or values.
        numbers = Map.copyOf(Objects.requireNonNull(numbers, "numbers"));
        Objects.requireNonNull(icon, "icon");
    }

    /** Shorthand: level 1, display = id, no numbers or icon. */
    public AbilitySpec(Id id, Optional<AbilityKey> key, int cooldownTicks, Ability ability) {
        this(id, key, cooldownTicks, ability, 1, id, Map.of(), Optional.empty());
    }

    /**
     * Copy of this slot carrying the given cooldown (clamped to at least 0) while
     * retaining every other field.
     */
    public AbilitySpec withCooldown(int resolvedCooldownTicks) {
        // Returns this when nothing changes. The clamp matters because the constructor rejects
        // negatives: withCooldown(-5) on a 20-tick slot yields 0.
        return resolvedCooldownTicks == cooldownTicks
                ? this
                : new AbilitySpec(id, key, Math.max(0, resolvedCooldownTicks),
                        ability, unlockLevel, display, numbers, icon);
    }

    /** Parses one slot entry, creating its ability via the registry. */
    public static AbilitySpec parse(JsonObjectReader entry, AbilityRegistry registry) {
        return parse(entry, registry, null);
    }

    /**
     * Parses one slot entry and, when {@code promoteSink} is not {@code null},
     * adds the entry's numbers to it after the ability has been created.
     */
    public static AbilitySpec parse(
            JsonObjectReader entry,
            AbilityRegistry registry,
            Map<String, JsonObjectReader.NumberParam> promoteSink) {
        // Ids without a namespace fall into "fantasy".
        var id = entry.id("id", "fantasy");
        var key = entry.has("key")
                ? Optional.of(entry.enumValue("key", AbilityKey.class, AbilityKey.ABILITY_1))
                : Optional.<AbilityKey>empty();
        // An unknown id fails before any other field is read.
        var factory = registry.factory(id).orElseThrow(() ->
                entry.error("id", "unknown ability " + id + " (known: " + registry.ids() + ")"));
        int unlockLevel = entry.integer("unlock_level", 1, 1, MAX_UNLOCK_LEVEL);
        // `display` defaults to the ability id; `icon` ids default to the minecraft namespace.
        var display = entry.optionalId("display", "fantasy").orElse(id);
        var icon = entry.optionalId("icon", "minecraft");
        var numbers = new LinkedHashMap<String, JsonObjectReader.NumberParam>();
        // This runs before the cooldown and factory reads, and numbers is copied into the spec
        // only after create.
        entry.logNumbers(numbers);
        // cooldown_ticks is limited to 0..72000 and defaults to the factory's cooldown, so a
        // withCooldown factory supplies its own value.
        var cooldown = entry.integer("cooldown_ticks",
                factory.defaultCooldownTicks(), 0, 72_000);
        var ability = factory.create(entry);
        // promoteSink is filled only after create returns, so a failing factory leaves it
        // untouched.
        if (promoteSink != null) {
            promoteSink.putAll(numbers);
        }
        return new AbilitySpec(id, key, cooldown, ability, unlockLevel, display,
                Map.copyOf(numbers), icon);
    }
}

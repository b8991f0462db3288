package com.galvomex.fantasy.core.ability;

import com.galvomex.fantasy.core.json.JsonObjectReader;
import com.galvomex.fantasy.core.port.EffectKind;
import com.galvomex.fantasy.core.variant.Color;

/**
 * Shared parameter-parsing helpers for abilities.
 */
final class AbilityParams {

    private AbilityParams() {
    }

    /**
     * {@code key} as an integer RGB colour, or
     * {@link java.util.OptionalInt#empty()} when the key is absent — let
     * each ability supply its own default.
     */
    static java.util.OptionalInt color(JsonObjectReader params, String key) {
        // The parse message is rethrown as an error on key; an absent key yields empty, never a
        // default colour.
        return params.optionalString(key).map(value -> {
            try {
                return java.util.OptionalInt.of(Color.parse(value).rgb());
            } catch (IllegalArgumentException invalid) {
                throw params.error(key, invalid.getMessage());
            }
        }).orElse(java.util.OptionalInt.empty());
    }

    /**
     * {@code key} as an ordered list of integer RGB colours —
     * e.g. {@code ["#ffaa00","#ff3300"]} — or {@code fallback} when the
     * key is absent entirely. An empty list, an unparseable value, or a
     * list longer than {@code 16} is reported as an error on {@code key},
     * same as a malformed {@link #color}.
     */
    static java.util.List<Integer> colors(
            JsonObjectReader params,
            String key,
            java.util.List<Integer> fallback) {
        if (!params.has(key)) {
            // The absent key is still read; only its presence decides the fallback.
            params.stringList(key);
            // The fallback is returned as given; the 1 to 16 bound below applies only to a list
            // that is present.
            return fallback;
        }
        var raw = params.stringList(key);
        if (raw.isEmpty() || raw.size() > 16) {
            throw params.error(key, "needs 1 to 16 colours");
        }
        var colors = new java.util.ArrayList<Integer>(raw.size());
        for (var value : raw) {
            try {
                colors.add(Color.parse(value).rgb());
            } catch (IllegalArgumentException invalid) {
                throw params.error(key, invalid.getMessage());
            }
        }
        // The result is unmodifiable, and parsed colours keep their list order.
        return java.util.List.copyOf(colors);
    }

    /**
     * A status effect to apply, stored as data.
     */
    record StatusEffect(EffectKind kind, int ticks, int amplifier) {

        /**
         * The null default lets a missing "effect" be reported as required. ticks defaults to 100
         * within 1..12000, and amplifier to 0 within 0..9.
         */
        static StatusEffect parse(JsonObjectReader e) {
            var kind = e.enumValue("effect", EffectKind.class, null);
            if (kind == null) {
                throw e.error("effect", "is required");
            }
            return new StatusEffect(kind,
                    e.integer("ticks", 100, 1, 12000),
                    e.integer("amplifier", 0, 0, 9));
        }
    }

    /**
     * Reads the "effects" key.
     */
    static java.util.List<StatusEffect> effects(JsonObjectReader params,
            java.util.List<StatusEffect> fallback) {
        return effects(params, "effects", fallback);
    }

    /** {@code effects} read under an explicit key (e.g. {@code effects_back}). */
    static java.util.List<StatusEffect> effects(JsonObjectReader params, String key,
            java.util.List<StatusEffect> fallback) {
        // Only the key's presence picks between the parsed list and the fallback.
        return params.has(key)
                ? params.objectList(key, StatusEffect::parse)
                : fallback;
    }
}

package com.galvomex.fantasy.core.config;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Where the current values of a {@link ConfigSchema}'s settings come from.
 */
public interface SettingsSource {

    /** The current value of the setting. */
    <T> T get(Setting<T> setting);

    /** Whether the source has actually loaded its values; true unless a source says otherwise. */
    default boolean loaded() {
        // Callers can use this to tell a source that has not loaded yet from one whose values are
        // all defaults.
        return true;
    }

    /**
     * Sets a setting where the source can store it. Returns whether the value was accepted; by
     * default nothing is.
     */
    default <T> boolean set(Setting<T> setting, T value) {
        return false;
    }

    /**
     * Sets several settings. Returns the settings that were accepted, in the order given.
     */
    default Set<Setting<?>> setAll(Map<Setting<?>, ?> values) {
        // Keeps the iteration order of the given map.
        Set<Setting<?>> written = new LinkedHashSet<>();
        values.forEach((setting, value) -> {
            // A rejected value does not stop the rest from being tried.
            if (set((Setting<Object>) setting, value)) written.add(setting);
        });
        return written;
    }

    /** A source that reads no file at all: every value is its default. */
    SettingsSource DEFAULTS = new SettingsSource() {
        @Override
        public <T> T get(Setting<T> setting) {
            return setting.defaultValue();
        }
    };
}

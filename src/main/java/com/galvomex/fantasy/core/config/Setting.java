package com.galvomex.fantasy.core.config;

import java.util.List;
import java.util.Objects;

/**
 * One value, with its metadata: where it lives, the comment written over it, what it defaults
 * to, and for numbers the only range it accepts. The translation key is derived from the path.
 */
public sealed interface Setting<T> permits Setting.Bool, Setting.Int, Setting.Decimal, Setting.Choice, Setting.Text,
        Setting.Strings {

    List<String> path();

    String key();

    String comment();

    T defaultValue();

    /** Where this value lives, dotted from the file root. */
    default String fullPath() {
        // Example: path [mounts, unicorn] with key wildSpawns gives mounts.unicorn.wildSpawns; an
        // empty path gives the key alone.
        return path().isEmpty() ? key() : String.join(".", path()) + "." + key();
    }

    /** The lang key a screen reads the name and tooltip from. */
    default String translationKey() {
        // Renaming a path or key changes this key too, so the lang entries must move with it.
        return "fantasy.config." + fullPath();
    }

    record Bool(List<String> path, String key, String comment, Boolean defaultValue) implements Setting<Boolean> {
        /**
         * Records compare by value and serve as map keys, so the path is copied to an unmodifiable
         * list. List.copyOf rejects null elements.
         */
        public Bool { path = List.copyOf(path); Objects.requireNonNull(defaultValue, "defaultValue"); }
    }

    record Int(List<String> path, String key, String comment, Integer defaultValue, int min, int max) implements Setting<Integer> {
        public Int {
            path = List.copyOf(path);
            // Unboxing makes a null default throw here.
            if (defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException(key + ": default " + defaultValue + " outside " + min + ".." + max);
            }
        }
    }

    record Decimal(List<String> path, String key, String comment, Double defaultValue, double min, double max) implements Setting<Double> {
        public Decimal {
            path = List.copyOf(path);
            if (defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException(key + ": default " + defaultValue + " outside " + min + ".." + max);
            }
        }
    }

    record Choice<E extends Enum<E>>(List<String> path, String key, String comment, E defaultValue, Class<E> type) implements Setting<E> {
        public Choice { path = List.copyOf(path); }
    }

    record Text(List<String> path, String key, String comment, String defaultValue, int maxLength) implements Setting<String> {
        public Text {
            path = List.copyOf(path);
            Objects.requireNonNull(defaultValue, "defaultValue");
            // The null check comes first, so the length check never meets a null default.
            if (defaultValue.length() > maxLength) {
                throw new IllegalArgumentException(key + ": default longer than " + maxLength);
            }
        }
    }

    record Strings(List<String> path, String key, String comment, List<String> defaultValue) implements Setting<List<String>> {
        public Strings { path = List.copyOf(path); defaultValue = List.copyOf(defaultValue); }
    }
}

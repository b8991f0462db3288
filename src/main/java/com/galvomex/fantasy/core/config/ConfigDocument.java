package com.galvomex.fantasy.core.config;

import java.util.List;

/**
 * The shape of a config file as the loader reads and writes it — path segments in, raw values
 * out — so {@link ConfigMigrations} can work on any document that implements it.
 */
public interface ConfigDocument {

    /** The raw value at a path, or {@code null} if any segment is missing. */
    Object get(List<String> path);

    /** Whether a path holds a non-null value. */
    default boolean contains(List<String> path) {
        // Because this tests for a non-null value, a path that explicitly holds null counts as
        // absent to every migration step.
        return get(path) != null;
    }

    /** Set a value at a path. */
    void set(List<String> path, Object value);

    /** Remove the value at a path. */
    void remove(List<String> path);

    /** True when the file held no settings at all. */
    boolean isEmpty();
}

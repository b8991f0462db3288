package com.galvomex.fantasy.core.config;

import java.util.List;

/**
 * Where a schema lands.
 */
public interface ConfigSpecSink<V> {

    /**
     * Opens a nested section under the current one. The comment is null for segments opened only
     * on the way to a section.
     */
    void push(String key, String comment);

    /**
     * Closes the section pushed last.
     */
    void pop();

    /** Attaches the comment and the translation key to the value defined next. */
    void describe(String comment, String translationKey);

    V bool(String key, boolean defaultValue);

    V integer(String key, int defaultValue, int min, int max);

    V decimal(String key, double defaultValue, double min, double max);

    <E extends Enum<E>> V choice(String key, E defaultValue);

    V text(String key, String defaultValue, int maxLength);

    V strings(String key, List<String> defaultValue);
}

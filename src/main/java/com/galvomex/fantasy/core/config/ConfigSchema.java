package com.galvomex.fantasy.core.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A config file's declared sections and settings, in declaration order, together with the
 * file's migrations. A versioned file gets its format version setting in the top section.
 */
public final class ConfigSchema {
    private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
    private final Map<List<String>, List<Setting<?>>> settings = new LinkedHashMap<>();
    private final ConfigMigrations migrations;

    /** A schema without history. */
    public ConfigSchema() {
        this(ConfigMigrations.NONE);
    }

    public ConfigSchema(ConfigMigrations migrations) {
        this.migrations = migrations;
        // The root section and version setting are declared before anything else, so they always
        // come first in sections().
        if (migrations.versioned()) {
            section(List.of(), "The file's format.");
            add(migrations.versionSetting());
        }
    }

    public ConfigMigrations migrations() {
        return migrations;
    }

    /**
     * Declares a section with the comment shown above it. A nested section's parent must be
     * declared first.
     */
    public ConfigSchema section(List<String> path, String comment) {
        List<String> key = List.copyOf(path);
        // A top-level section (one segment) needs no parent; deeper ones need their direct parent
        // declared already.
        if (key.size() > 1 && !sectionComments.containsKey(key.subList(0, key.size() - 1)))
            throw new IllegalStateException("Declare parent section of " + key + " first");
        sectionComments.put(key, comment);
        settings.computeIfAbsent(key, k -> new ArrayList<>());
        return this;
    }

    public <T, S extends Setting<T>> S add(S setting) {
        // A setting's section must be declared first, and its key must be unique within that
        // section.
        List<Setting<?>> list = settings.get(setting.path());
        if (list == null)
            throw new IllegalStateException("Section " + setting.path() + " not declared for " + setting.key());
        for (Setting<?> existing : list)
            if (existing.key().equals(setting.key()))
                throw new IllegalStateException("Duplicate setting " + setting.fullPath());
        list.add(setting);
        return setting;
    }

    /** The sections in declaration order, each with its settings. */
    public List<Section> sections() {
        return sectionComments.entrySet().stream()
                .map(e -> new Section(e.getKey(), e.getValue(), List.copyOf(settings.get(e.getKey()))))
                .toList();
    }

    public record Section(List<String> path, String comment, List<Setting<?>> settings) {}
}

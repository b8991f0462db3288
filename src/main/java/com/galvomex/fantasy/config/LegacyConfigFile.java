package com.galvomex.fantasy.config;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.config.ConfigMigrations;
import com.galvomex.fantasy.core.config.FantasySettings;
import com.galvomex.fantasy.core.config.LegacyConfigMigration;
import com.galvomex.fantasy.core.config.Setting;
import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The server config of older versions of the mod: one file in the config folder, with the sections
 * {@code Whistle}, {@code Mount}, {@code Unicorn} and {@code PolarBear}. Its values are carried over,
 * through {@link LegacyConfigMigration}, into the default world file that every world without its own
 * file starts from.
 */
public final class LegacyConfigFile {

    private LegacyConfigFile() {}

    /**
     * Carries {@code configDir/fileName} over to {@code defaultConfigDir/fileName} when it is in the old
     * layout and the defaults have no such file yet; the old file is then kept as {@code fileName.old}.
     */
    public static void migrate(Path configDir, Supplier<Path> defaultConfigDir, String fileName) {
        Path old = configDir.resolve(fileName);
        if (!Files.isRegularFile(old)) return;
        CommentedConfig raw;
        try {
            raw = TomlFormat.instance().createParser().parse(old, FileNotFoundAction.THROW_ERROR);
        } catch (RuntimeException e) {
            Fantasy.LOGGER.warn("Couldn't read {} to carry its settings over: {}", old, e.getMessage());
            return;
        }
        // A file with a format stamp is already in the current layout.
        if (raw.contains(ConfigMigrations.VERSION_PATH)) return;
        Map<String, Object> flat = new LinkedHashMap<>();
        flatten("", raw, flat);
        LegacyConfigMigration.Result result = LegacyConfigMigration.migrate(flat);
        // Nothing the old layout had: not an older config.
        if (result.values().isEmpty() && result.notes().isEmpty()) return;

        // Asked only now, since a loader may have to look its folder up.
        Path target = defaultConfigDir.get().resolve(fileName);
        if (Files.exists(target)) {
            Fantasy.LOGGER.warn("{} is from an older version of the mod, but {} already exists; nothing was carried over",
                    old, target);
            return;
        }
        Config current = TomlFormat.newConfig();
        ConfigMigrations migrations = FantasySettings.Server.SCHEMA.migrations();
        // Stamped with the current format, so the loader reads the carried values where they are.
        if (migrations.versioned()) current.set(ConfigMigrations.VERSION_PATH, migrations.current());
        result.values().forEach((setting, value) -> current.set(path(setting), value));
        Path kept = old.resolveSibling(fileName + ".old");
        try {
            Files.createDirectories(target.getParent());
            TomlFormat.instance().createWriter().write(current, target, WritingMode.REPLACE);
            Files.move(old, kept, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            Fantasy.LOGGER.error("Couldn't carry {} over to {}", old, target, e);
            return;
        }
        Fantasy.LOGGER.info("Carried {} settings from {} over to {} (the old file is kept as {})",
                result.values().size(), old, target, kept.getFileName());
        result.notes().forEach(note -> Fantasy.LOGGER.info("  {}: {}", fileName, note));
    }

    /** Old tables flattened to dotted keys: {@code [Whistle] allowWhistle} becomes {@code Whistle.allowWhistle}. */
    private static void flatten(String prefix, UnmodifiableConfig config, Map<String, Object> out) {
        for (UnmodifiableConfig.Entry entry : config.entrySet()) {
            String key = prefix + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof UnmodifiableConfig table) flatten(key + ".", table, out);
            else out.put(key, value);
        }
    }

    private static List<String> path(Setting<?> setting) {
        List<String> path = new ArrayList<>(setting.path());
        path.add(setting.key());
        return path;
    }
}

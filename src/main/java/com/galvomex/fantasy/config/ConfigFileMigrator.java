package com.galvomex.fantasy.config;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.core.config.ConfigDocument;
import com.galvomex.fantasy.core.config.ConfigMigrations;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.List;

/**
 * Gets a config file onto its current format before the loader reads it.
 *
 * Acts on the raw parsed document, not on the typed object.
 */
public final class ConfigFileMigrator {

    private ConfigFileMigrator() {
    }

    /** Whether {@code migrate} would change anything; no writes either way. */
    public static boolean needsMigration(ConfigMigrations migrations, UnmodifiableConfig raw) {
        // Checked through a read-only view, so a write attempt throws instead of changing the
        // file.
        return !migrations.isCurrent(new ReadOnly(raw));
    }

    /** Upgrades the document in place, logging what changed. True when it did. */
    public static boolean migrate(String file, ConfigMigrations migrations, Config raw) {
        // An already current file returns false without logging.
        if (migrations.isCurrent(new ReadOnly(raw))) {
            return false;
        }
        try {
            // Writes go straight into raw. Any writes made before an exception stay in the
            // document.
            ConfigMigrations.Result result = migrations.migrate(new Writable(raw));
            log(file, result);
            return result.changed();
        } catch (RuntimeException exception) {
            // A config too broken to update is left to the loader, which
            // resets what it can't read.
            Fantasy.LOGGER.error(
                "Could not update {} to config format {}; the loader resets what it can't read",
                file, migrations.current(), exception);
            return false;
        }
    }

    private static void log(String file, ConfigMigrations.Result result) {
        switch (result.outcome()) {
            case CREATED -> Fantasy.LOGGER.debug(
                "Created {} in config format {}", file, result.to());
            case UPGRADED -> {
                // An upgrade with the same from and to only stamps the format number.
                if (result.from() == result.to()) {
                    Fantasy.LOGGER.info("Set the config format of {} to {}", file, result.to());
                } else {
                    Fantasy.LOGGER.info("Updated {} from config format {} to {}",
                        file, result.from(), result.to());
                }
                result.notes().forEach(note -> Fantasy.LOGGER.info("  {}: {}", file, note));
            }
            case NEWER -> {
                Fantasy.LOGGER.warn(
                    "{} is in config format {}, newer than this version of the mod reads ({})",
                    file, result.from(), result.to());
                result.notes().forEach(note -> Fantasy.LOGGER.warn("  {}: {}", file, note));
            }
            // Any other outcome logs nothing.
            default -> {
            }
        }
    }

    /** A read-only view of a raw parsed file. */
    private static class ReadOnly implements ConfigDocument {
        private final UnmodifiableConfig config;

        ReadOnly(UnmodifiableConfig config) {
            this.config = config;
        }

        @Override
        public Object get(List<String> path) {
            try {
                return config.get(path);
            } catch (RuntimeException e) {
                return null; // A malformed intermediate path is as absent as an unset one.
            }
        }

        @Override
        public void set(List<String> path, Object value) {
            throw new UnsupportedOperationException("read only");
        }

        @Override
        public void remove(List<String> path) {
            throw new UnsupportedOperationException("read only");
        }

        @Override
        public boolean isEmpty() {
            return config.isEmpty();
        }
    }

    /** A writable view of a raw parsed file. */
    private static final class Writable extends ReadOnly {
        /**
         * A second reference is kept because the superclass holds only the unmodifiable type.
         */
        private final Config config;

        Writable(Config config) {
            super(config);
            this.config = config;
        }

        @Override
        public void set(List<String> path, Object value) {
            // Clear any prefix of the path that holds a plain value rather than
            // a table, so the tables along the path can be created.
            for (int i = 1; i < path.size(); i++) {
                List<String> parent = path.subList(0, i);
                Object existing = get(parent);
                if (existing != null && !(existing instanceof UnmodifiableConfig)) {
                    config.remove(parent);
                }
            }
            config.set(path, value);
        }

        @Override
        public void remove(List<String> path) {
            // Only removes keys that are present.
            if (get(path) != null) {
                config.remove(path);
            }
        }
    }
}

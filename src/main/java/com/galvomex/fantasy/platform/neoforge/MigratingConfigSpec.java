/*
 * Makes a pending migration count as an incorrect config, so a caller that corrects incorrect
 * configs reaches correct, which migrates the file before the wrapped ModConfigSpec fixes values.
 * When a loaded config is accepted, it is migrated in place before the spec takes it. Emptiness
 * and spec validation go straight to the wrapped spec.
 */
package com.galvomex.fantasy.platform.neoforge;

import com.galvomex.fantasy.config.ConfigFileMigrator;
import com.galvomex.fantasy.core.config.ConfigMigrations;
import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Wraps a {@link ModConfigSpec} so the config file is migrated with {@link ConfigFileMigrator}
 * before the spec checks, corrects or accepts it.
 */
final class MigratingConfigSpec implements IConfigSpec {

    /**
     * The wrapped spec; it still does every value check and correction after migration.
     */
    private final ModConfigSpec spec;
    private final ConfigMigrations migrations;
    /**
     * Used only as the name handed to ConfigFileMigrator.migrate.
     */
    private final String fileName;

    MigratingConfigSpec(ModConfigSpec spec, ConfigMigrations migrations, String fileName) {
        this.spec = spec;
        this.migrations = migrations;
        this.fileName = fileName;
    }

    /* Validation is plain delegation. */

    @Override public boolean isEmpty() { return spec.isEmpty(); }

    @Override public void validateSpec(ModConfig config) { spec.validateSpec(config); }

    @Override public boolean isCorrect(UnmodifiableCommentedConfig config) {
        // The migration check runs first and short-circuits, so the spec's own check is skipped
        // whenever a migration is pending.
        return !ConfigFileMigrator.needsMigration(migrations, config) && spec.isCorrect(config);
    }

    @Override public void correct(CommentedConfig config) {
        // Migration runs before spec.correct so the spec corrects the migrated layout rather than
        // the file's old one.
        ConfigFileMigrator.migrate(fileName, migrations, config);
        spec.correct(config);
    }

    @Override public void acceptConfig(ILoadedConfig config) {
        // A null config skips migration but is still passed to the spec.
        if (config != null) ConfigFileMigrator.migrate(fileName, migrations, config.config());
        spec.acceptConfig(config);
    }
}

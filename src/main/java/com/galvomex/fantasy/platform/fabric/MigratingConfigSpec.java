/*
 * Puts config migration in front of a wrapped ModConfigSpec. A config that still needs migrating
 * is reported as incorrect, and both correction and loading run ConfigFileMigrator before
 * delegating to the wrapped spec. The spec, migrations and file name are fixed at construction and
 * passed unchanged to each call.
 */
package com.galvomex.fantasy.platform.fabric;

import com.galvomex.fantasy.config.ConfigFileMigrator;
import com.galvomex.fantasy.core.config.ConfigMigrations;
import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Wraps a {@link ModConfigSpec} so {@link ConfigFileMigrator} migrates the config
 * before the wrapped spec checks, corrects or accepts it.
 */
final class MigratingConfigSpec implements IConfigSpec {
    private final ModConfigSpec spec;
    private final ConfigMigrations migrations;
    private final String fileName;

    MigratingConfigSpec(ModConfigSpec spec, ConfigMigrations migrations, String fileName) {
        this.spec = spec;
        this.migrations = migrations;
        this.fileName = fileName;
    }

    @Override
    public boolean isEmpty() {
        return this.spec.isEmpty();
    }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        // Checking migration first means an outdated config is never reported correct, even when
        // the wrapped spec alone would accept it.
        return !ConfigFileMigrator.needsMigration(this.migrations, config)
                && this.spec.isCorrect(config);
    }

    @Override
    public void correct(CommentedConfig config) {
        // Migrating before correcting makes the wrapped spec correct the migrated layout, not the
        // old one.
        ConfigFileMigrator.migrate(this.fileName, this.migrations, config);
        this.spec.correct(config);
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        // A null loaded config skips migration but is still handed to the wrapped spec.
        if (config != null) {
            ConfigFileMigrator.migrate(this.fileName, this.migrations, config.config());
        }
        this.spec.acceptConfig(config);
    }
}

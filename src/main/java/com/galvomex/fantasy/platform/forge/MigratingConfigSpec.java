package com.galvomex.fantasy.platform.forge;

import com.galvomex.fantasy.config.ConfigFileMigrator;
import com.galvomex.fantasy.core.config.ConfigMigrations;
import com.galvomex.fantasy.core.config.ReloadGate;
import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.utils.UnmodifiableConfigWrapper;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigFileTypeHandler;
import net.minecraftforge.fml.config.IConfigSpec;

/**
 * Wraps a {@link ForgeConfigSpec} so that config files are migrated with
 * {@link ConfigMigrations} before the inner spec loads, validates or corrects them.
 * Files that need migration are backed up first, and rewritten files are saved.
 * Load and reload notifications are passed on to a {@link ReloadGate}.
 */
final class MigratingConfigSpec
        extends UnmodifiableConfigWrapper<UnmodifiableConfig>
        implements IConfigSpec<MigratingConfigSpec> {

    private final ForgeConfigSpec spec;
    private final ConfigMigrations migrations;
    private final String fileName;
    private final ReloadGate gate;

    /** True while a migration is running. */
    private volatile boolean migrating;

    MigratingConfigSpec(ForgeConfigSpec spec, ConfigMigrations migrations, String fileName,
                        ReloadGate gate) {
        super(spec);
        this.spec = spec;
        this.migrations = migrations;
        this.fileName = fileName;
        this.gate = gate;
    }

    @Override
    public void acceptConfig(CommentedConfig data) {
        // Back up a non-empty file before it gets migrated.
        if (data instanceof CommentedFileConfig file
                && !data.isEmpty()
                && ConfigFileMigrator.needsMigration(migrations, data)) {
            ConfigFileTypeHandler.backUpConfig(file);
        }

        // Migration runs before the inner spec receives the data, so the inner spec only ever sees
        // the migrated layout.
        boolean rewritten = migrate(data);

        spec.acceptConfig(data);

        // Persist the migrated content.
        if (rewritten && data instanceof CommentedFileConfig file) {
            file.save();
        }

        // A config that is not file-backed reports a null path.
        gate.loaded(data instanceof CommentedFileConfig file ? file.getNioPath() : null);
    }

    @Override
    public boolean isCorrecting() {
        // Also reports correcting whenever the gate is not in a reload.
        return migrating || spec.isCorrecting() || !gate.reloading();
    }

    @Override
    public boolean isCorrect(CommentedConfig config) {
        // The inner spec judges the values; the migrator judges the structure.
        return !ConfigFileMigrator.needsMigration(migrations, config) && spec.isCorrect(config);
    }

    @Override
    public int correct(CommentedConfig config) {
        // A migration counts as one correction, added to the inner spec's count.
        int rewritten = migrate(config) ? 1 : 0;
        return rewritten + spec.correct(config);
    }

    @Override
    public void afterReload() {
        spec.afterReload();
        gate.reloaded();
    }

    private boolean migrate(CommentedConfig data) {
        // Null or already current data is left alone, and the flag is not touched.
        if (data == null || !ConfigFileMigrator.needsMigration(migrations, data)) {
            return false;
        }
        // The flag is cleared in finally, so a failing migration does not leave isCorrecting
        // reporting true.
        migrating = true;
        try {
            return ConfigFileMigrator.migrate(fileName, migrations, data);
        } finally {
            migrating = false;
        }
    }
}

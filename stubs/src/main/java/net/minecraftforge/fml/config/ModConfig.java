// Stand-in for Forge's ModConfig (not the real loader): one registered config file of a mod; loads it with night-config and hands it to its spec.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ModConfig {
    public enum Type { CLIENT, SERVER }

    private static final List<ModConfig> CONFIGS = new ArrayList<>();
    /** The game folder's defaultconfigs, beside its config folder. */
    private static Path defaults;

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String fileName;
    private CommentedFileConfig file;

    public ModConfig(Type type, IConfigSpec<?> spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    /** Registers a config; client configs load from the config folder at once, server ones when a world starts. */
    public static ModConfig register(ModConfig config, Path configDir) {
        CONFIGS.add(config);
        defaults = configDir.resolveSibling("defaultconfigs");
        if (config.type == Type.CLIENT) config.load(configDir);
        return config;
    }

    /** Host side: loads (or unloads, with a null folder) every config of a type. */
    public static void loadConfigs(Type type, Path folder) {
        for (ModConfig config : CONFIGS) {
            if (config.type != type) continue;
            if (folder == null) config.unload(); else config.load(folder);
        }
    }

    /** A world's config file that is missing starts as the copy in defaultconfigs, when there is one. */
    private void copyDefault(Path folder) {
        Path shipped = defaults == null ? null : defaults.resolve(fileName), file = folder.resolve(fileName);
        if (shipped == null || !Files.isRegularFile(shipped) || Files.exists(file)) return;
        try {
            Files.createDirectories(folder);
            Files.copy(shipped, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host side: reads (or creates) the file, corrects it by the spec and hands it over. */
    public void load(Path folder) {
        unload();
        if (type == Type.SERVER) copyDefault(folder);
        Path path = folder.resolve(fileName);
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        file = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        file.load();
        if (!spec.isCorrect(file)) {
            spec.correct(file);
            file.save();
        }
        spec.acceptConfig(file);
        spec.afterReload();
    }

    public void unload() {
        if (file == null) return;
        spec.acceptConfig(null);
        file.close();
        file = null;
    }
}

// Stand-in for FML's ModConfigs (not the real loader): the configs each mod has registered.
package net.neoforged.fml.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ModConfigs {
    private static final List<ModConfig> CONFIGS = new ArrayList<>();
    /** The game folder's defaultconfigs, beside its config folder. */
    private static Path defaults;

    private ModConfigs() {}

    public static List<ModConfig> getModConfigs(String modId) {
        return CONFIGS.stream().filter(config -> config.getModId().equals(modId)).toList();
    }

    /** Registers a config; client configs load from the config folder at once, the others when a world starts. */
    public static ModConfig register(ModConfig config, Path configDir) {
        CONFIGS.add(config);
        defaults = configDir.resolveSibling("defaultconfigs");
        if (config.getType() == ModConfig.Type.CLIENT) config.load(configDir);
        return config;
    }

    /** Host side: loads (or unloads, with a null folder) every config of a type. */
    public static void loadConfigs(ModConfig.Type type, Path folder) {
        for (ModConfig config : CONFIGS) {
            if (config.getType() != type) continue;
            if (folder != null) copyDefault(defaults, folder, config.getFileName());
            if (folder == null) config.unload(); else config.load(folder);
        }
    }

    /** A world's config file that is missing starts as the copy in defaultconfigs, when there is one. */
    private static void copyDefault(Path defaults, Path folder, String fileName) {
        Path shipped = defaults == null ? null : defaults.resolve(fileName), file = folder.resolve(fileName);
        if (shipped == null || !Files.isRegularFile(shipped) || Files.exists(file)) return;
        try {
            Files.createDirectories(folder);
            Files.copy(shipped, file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}

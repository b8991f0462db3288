// Stand-in for FML's ModConfig (not the real loader): one registered config file of a mod; loads it with night-config and hands it to its spec.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ModConfig {
    public enum Type { CLIENT, SERVER, SYNCED }

    private final Type type;
    private final IConfigSpec spec;
    private final String modId;
    private final String fileName;
    private Path fullPath;
    private LoadedConfig loaded;

    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public String getModId() { return modId; }
    public String getFileName() { return fileName; }
    public Path getFullPath() { return fullPath; }
    public IConfigSpec.ILoadedConfig getLoadedConfig() { return loaded; }

    /** Host side: reads (or creates) the file in the folder, corrects it by the spec and hands it over. */
    public void load(Path folder) {
        unload();
        fullPath = folder.resolve(fileName);
        try {
            Files.createDirectories(fullPath.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig file = CommentedFileConfig.builder(fullPath).sync().preserveInsertionOrder().build();
        file.load();
        spec.validateSpec(this);
        if (!spec.isCorrect(file)) {
            spec.correct(file);
            file.save();
        }
        loaded = new LoadedConfig(file);
        spec.acceptConfig(loaded);
    }

    /** Host side: hands the spec null and closes the file. */
    public void unload() {
        if (loaded == null) return;
        spec.acceptConfig(null);
        loaded.file.close();
        loaded = null;
    }

    private record LoadedConfig(CommentedFileConfig file) implements IConfigSpec.ILoadedConfig {
        @Override public CommentedConfig config() { return file; }
        @Override public void save() { file.save(); }
    }
}

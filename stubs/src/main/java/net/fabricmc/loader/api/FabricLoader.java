// Stand-in for Fabric Loader's FabricLoader (not the real loader): the loaded mods, the side and the game folders.
package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private EnvType environment = EnvType.CLIENT;
    private Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }
    public boolean isModLoaded(String id) { return mods.containsKey(id); }
    public EnvType getEnvironmentType() { return environment; }
    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }

    // Host side: the start sets these up before calling the entrypoints.
    public void setGameDir(Path gameDir) { this.gameDir = gameDir; }
    public void addMod(ModContainer mod) { mods.put(mod.getMetadata().getId(), mod); }
}

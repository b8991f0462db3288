// Stand-in for Forge's ModContainer (not the real loader): a loaded mod and its extension points.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class ModContainer {
    private final String modId;
    private final String displayName;
    private final String version;
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    public ModContainer(String modId, String displayName, String version) {
        this.modId = modId;
        this.displayName = displayName;
        this.version = version;
    }

    public String getModId() { return modId; }
    /**
     * Builds a new record from the constructor's strings each call, where Forge returns the
     * IModInfo parsed from mods.toml.
     */
    public ModInfo getModInfo() { return new ModInfo(modId, displayName, version); }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) { extensions.put(point, extension); }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(extensions.get(point)).map(supplier -> point.cast(supplier.get()));
    }

    /** What mods.toml says about the mod. */
    public record ModInfo(String getModId, String getDisplayName, String getVersion) {}
}

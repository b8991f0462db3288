// Stand-in for Forge Config API Port's ConfigRegistry (not the real mod): registers a NeoForge-style config on Fabric.
package fuzs.forgeconfigapiport.fabric.api.v5;

import net.fabricmc.loader.api.FabricLoader;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;

public final class ConfigRegistry {
    public static final ConfigRegistry INSTANCE = new ConfigRegistry();

    private ConfigRegistry() {}

    public ModConfig register(String modId, ModConfig.Type type, IConfigSpec spec, String fileName) {
        return ModConfigs.register(new ModConfig(type, spec, modId, fileName), FabricLoader.getInstance().getConfigDir());
    }
}

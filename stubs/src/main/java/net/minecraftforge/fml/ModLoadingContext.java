// Stand-in for Forge's ModLoadingContext (not the real loader): the mod being constructed; registers its configs.
package net.minecraftforge.fml;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer activeContainer;

    private ModLoadingContext() {}

    public static ModLoadingContext get() { return INSTANCE; }

    public ModContainer getActiveContainer() { return activeContainer; }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        ModConfig.register(new ModConfig(type, spec, activeContainer.getModId(), fileName), FMLPaths.CONFIGDIR.get());
    }

    /** Host side: the mod whose construction is running. */
    public void setActiveContainer(ModContainer container) { this.activeContainer = container; }
}

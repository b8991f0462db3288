// Stand-in for FML's FMLConfig (NeoForge; not the real loader): the loader's own settings, at their defaults.
package net.neoforged.fml.loading;

public final class FMLConfig {
    public enum ConfigValue { VERSION_CHECK }

    private FMLConfig() {}

    /** Update checks are on unless the loader's config turns them off. */
    public static boolean getBoolConfigValue(ConfigValue value) { return value == ConfigValue.VERSION_CHECK; }

    public static String defaultConfigPath() { return "defaultconfigs"; }
}

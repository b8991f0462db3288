// Stand-in for Forge's FMLConfig (not the real loader): the loader's own settings, at their defaults.
package net.minecraftforge.fml.loading;

public final class FMLConfig {
    public enum ConfigValue { VERSION_CHECK }

    private FMLConfig() {}

    public static boolean getBoolConfigValue(ConfigValue value) { return value == ConfigValue.VERSION_CHECK; }

    public static String defaultConfigPath() { return "defaultconfigs"; }
}

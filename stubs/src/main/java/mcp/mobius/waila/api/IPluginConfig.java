// Stand-in for WTHIT's IPluginConfig (not the real mod): reads plugin options.
package mcp.mobius.waila.api;

public interface IPluginConfig {
    boolean getBoolean(net.minecraft.class_2960 key);
}

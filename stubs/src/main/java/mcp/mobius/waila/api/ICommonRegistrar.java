// Stand-in for WTHIT's ICommonRegistrar (not the real mod): registers plugin options.
package mcp.mobius.waila.api;

public interface ICommonRegistrar {
    void localConfig(net.minecraft.class_2960 key, boolean defaultValue);
}

// Stand-in for WTHIT's IClientRegistrar (not the real mod): registers tooltip providers.
package mcp.mobius.waila.api;

public interface IClientRegistrar {
    void body(IEntityComponentProvider provider, Class<?> clazz);
}

// Stand-in for WTHIT's IEntityComponentProvider (not the real mod): adds body lines for a looked-at entity.
package mcp.mobius.waila.api;

public interface IEntityComponentProvider {
    default void appendBody(ITooltip tooltip, IEntityAccessor accessor, IPluginConfig config) {}
}

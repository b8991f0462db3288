// Stand-in for WTHIT's IEntityAccessor (not the real mod): the entity the player looks at.
package mcp.mobius.waila.api;

public interface IEntityAccessor {
    net.minecraft.class_1297 getEntity();
}

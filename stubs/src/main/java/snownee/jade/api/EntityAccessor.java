// Stand-in for Jade's EntityAccessor (not the real mod): the entity the player looks at.
package snownee.jade.api;

public interface EntityAccessor {
    net.minecraft.class_1297 getEntity();
}

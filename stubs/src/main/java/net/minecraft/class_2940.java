// Stand-in for Minecraft's entity data accessor (intermediary class_2940): only what the mod uses.
package net.minecraft;

/** An id within the entity's synched data and the serializer of its values. */
public record class_2940<T>(int comp_2327, class_2941<T> comp_2328) {
}

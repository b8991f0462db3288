// Stand-in for Minecraft's entity data serializer (intermediary class_2941): only what the mod uses.
package net.minecraft;

/** Names the type of one synched value; values are handed over as they are. */
public interface class_2941<T> {
}

// Stand-in for Minecraft's recipe serializer (intermediary class_1865): only what the mod uses. Not the real thing.
package net.minecraft;

public interface class_1865<T> {
}

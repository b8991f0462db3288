// Stand-in for Minecraft's packet (intermediary class_2596): only what the mod uses.
package net.minecraft;

/** A packet for listeners of type T. */
public interface class_2596<T> {
}

// Stand-in for Minecraft's item color provider (intermediary class_326): only what the mod uses.
package net.minecraft;

/** The tint (ARGB, -1 for none) of one tint layer of an item stack. */
@FunctionalInterface
public interface class_326 {
    int color(class_1799 stack, int tintIndex);
}

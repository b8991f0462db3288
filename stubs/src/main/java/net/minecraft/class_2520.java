// Stand-in for Minecraft's NBT tag (intermediary class_2520): only what the mod uses.
package net.minecraft;

public interface class_2520 {
    /** A deep copy of this tag. */
    class_2520 method_10707();
}

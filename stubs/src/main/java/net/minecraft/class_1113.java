// Stand-in for Minecraft's sound instance (intermediary class_1113): only what the mod uses. Not the real thing.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();
    /** The volume it was made with. */
    float method_4781();
}

// Stand-in for Minecraft's level reader (intermediary class_4538): only what the mod uses.
package net.minecraft;

public interface class_4538 extends class_1922 {
    /** Whether no other entity's box blocks this one (the stand-in has no collision). */
    default boolean method_8606(class_1297 entity) { return true; }
    /** The pathfinding brightness at a position (the stand-in has no lighting). */
    default float method_42309(class_2338 pos) { return 0.0F; }
}

// Stand-in for Minecraft's font description (intermediary class_11719): only what the mod uses.
package net.minecraft;

public interface class_11719 {
    /** A font named by a resource id. */
    record class_11721(class_2960 id) implements class_11719 {
    }
}

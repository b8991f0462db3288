// Stand-in for Minecraft's reload listener (intermediary class_3302): only what the mod uses.
package net.minecraft;

public interface class_3302 {
    /** Reloads from the given resources (the stand-in runs both phases at once). */
    void reload(class_3300 resources, class_3695 profiler);
}

// Stand-in for Minecraft's profiler (intermediary class_3695): only what the mod uses (as a parameter type).
package net.minecraft;

public interface class_3695 {
}

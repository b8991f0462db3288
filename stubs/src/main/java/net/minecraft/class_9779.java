// Stand-in for Minecraft's frame delta tracker (intermediary class_9779): only what the mod uses (as a parameter type).
package net.minecraft;

public interface class_9779 {
}

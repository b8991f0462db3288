// Stand-in for Minecraft's client game packet listener (intermediary class_2602): only what the mod uses.
package net.minecraft;

public interface class_2602 {
}

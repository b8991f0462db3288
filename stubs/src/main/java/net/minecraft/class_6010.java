// Stand-in for Minecraft's weighted entry (intermediary class_6010): only what the mod uses.
package net.minecraft;

public record class_6010<T>(T comp_2542, int comp_2543) {
}

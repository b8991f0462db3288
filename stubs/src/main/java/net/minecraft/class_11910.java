// Stand-in for Minecraft's mouse button info (intermediary class_11910): only what the mod uses.
package net.minecraft;

public record class_11910(int comp_4801, int comp_4797) {
}

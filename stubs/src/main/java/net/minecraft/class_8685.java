// Stand-in for Minecraft's player skin (intermediary class_8685): only what the mod uses.
package net.minecraft;

public record class_8685(class_2960 texture) {
}

// Stand-in for Minecraft's enemy marker (intermediary class_1569): only what the mod uses. Not the real thing.
package net.minecraft;

public interface class_1569 {
}

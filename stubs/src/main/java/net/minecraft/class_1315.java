// Stand-in for Minecraft's spawn group data (intermediary class_1315): only what the mod uses. Not the real thing.
package net.minecraft;

public interface class_1315 {
}

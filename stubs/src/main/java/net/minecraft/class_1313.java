// Stand-in for Minecraft's mover type (intermediary class_1313): only what the mod uses. Not the real thing.
package net.minecraft;

public enum class_1313 { field_6308 }

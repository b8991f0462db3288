// Stand-in for Minecraft's difficulty (intermediary class_1267): only what the mod uses. Not the real thing.
package net.minecraft;

public enum class_1267 { field_5801, field_5802 }

// Stand-in for Minecraft's item rarity (intermediary class_1814): only what the mod uses. Not the real thing.
package net.minecraft;

public enum class_1814 { field_8906, field_8907, field_8903, field_8904 }

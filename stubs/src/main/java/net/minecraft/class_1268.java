// Stand-in for Minecraft's interaction hand (intermediary class_1268): only what the mod uses. Not the real thing.
package net.minecraft;

public enum class_1268 { field_5808, field_5810 }

// Stand-in for Minecraft's mob category (intermediary class_1311): only what the mod uses. Not the real thing.
package net.minecraft;

public enum class_1311 { field_6302, field_6294, field_34447, field_17715 }

// Stand-in for Minecraft's menu click type (intermediary class_1713): only what the mod uses. Not the real thing.
package net.minecraft;

public enum class_1713 { field_7790, field_7791, field_7794 }

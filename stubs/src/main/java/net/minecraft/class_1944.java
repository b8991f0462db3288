// Stand-in for Minecraft's light layer (intermediary class_1944): only what the mod uses. Not the real thing.
package net.minecraft;

public enum class_1944 { field_9284, field_9282 }

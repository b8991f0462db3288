// Stand-in for Minecraft's chunk section layer (intermediary class_11515): only what the mod uses.
package net.minecraft;

public enum class_11515 {
    field_60925
}

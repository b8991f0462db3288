// Stand-in for Minecraft's memory status (intermediary class_4141): only what the mod uses.
package net.minecraft;

public enum class_4141 {
    field_18458
}

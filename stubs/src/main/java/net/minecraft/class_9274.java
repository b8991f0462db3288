// Stand-in for Minecraft's equipment slot group (intermediary class_9274): only what the mod uses.
package net.minecraft;

public enum class_9274 {
    field_50127
}

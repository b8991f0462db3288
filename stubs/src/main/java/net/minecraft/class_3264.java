// Stand-in for Minecraft's pack type (intermediary class_3264): only what the mod uses.
package net.minecraft;

public enum class_3264 {
    field_14188, field_14190
}

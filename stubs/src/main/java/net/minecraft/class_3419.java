// Stand-in for Minecraft's sound source (intermediary class_3419): only what the mod uses.
package net.minecraft;

public enum class_3419 {
    field_15245, field_15248, field_15254
}

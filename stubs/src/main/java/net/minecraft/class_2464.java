// Stand-in for Minecraft's block render shape (intermediary class_2464): only what the mod uses.
package net.minecraft;

public enum class_2464 {
    field_11455, field_11458
}

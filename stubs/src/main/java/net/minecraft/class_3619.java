// Stand-in for Minecraft's piston push reaction (intermediary class_3619): only what the mod uses.
package net.minecraft;

public enum class_3619 {
    field_15971
}

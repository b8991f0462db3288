// Stand-in for Minecraft's fog type (intermediary class_5636): only what the mod uses.
package net.minecraft;

/** Lava, or no fluid at the camera. */
public enum class_5636 {
    field_27885, field_27888
}

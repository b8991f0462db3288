// Stand-in for Minecraft's fog type (intermediary class_5636): only what the mod uses.
package net.minecraft;

public enum class_5636 {
    field_27885
}

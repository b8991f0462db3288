// Stand-in for Minecraft's entity pose (intermediary class_4050): only what the mod uses.
package net.minecraft;

public enum class_4050 {
    field_18076, field_18081
}

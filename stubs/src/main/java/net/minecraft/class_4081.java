// Stand-in for Minecraft's mob effect category (intermediary class_4081): only what the mod uses.
package net.minecraft;

public enum class_4081 {
    field_18271, field_18272
}

// Stand-in for Minecraft's path node type (intermediary class_7): only what the mod uses.
package net.minecraft;

public enum class_7 {
    field_14, field_18, field_3, field_9;
}

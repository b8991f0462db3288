// Stand-in for Minecraft's spawn reason (intermediary class_3730): only what the mod uses.
package net.minecraft;

public enum class_3730 {
    field_16459, field_16461, field_16462, field_16466, field_16467, field_16472, field_52444
}

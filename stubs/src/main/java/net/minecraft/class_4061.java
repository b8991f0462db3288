// Stand-in for Minecraft's attack indicator option (intermediary class_4061): only what the mod uses.
package net.minecraft;

public enum class_4061 {
    field_18153
}

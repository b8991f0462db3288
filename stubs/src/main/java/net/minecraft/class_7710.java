// Stand-in for Minecraft's crafting book category (intermediary class_7710): only what the mod uses (as a parameter type).
package net.minecraft;

public enum class_7710 {
}

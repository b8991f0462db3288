// Stand-in for Minecraft's command build context (intermediary class_7157): only what the mod uses (as a parameter type).
package net.minecraft;

public interface class_7157 {
}

// Stand-in for Minecraft's scheduled tick access (intermediary class_10225): only what the mod uses (as a parameter type).
package net.minecraft;

public interface class_10225 {
}

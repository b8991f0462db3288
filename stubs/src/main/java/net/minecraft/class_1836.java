// Stand-in for Minecraft's tooltip flag (intermediary class_1836): only what the mod uses. Not the real thing.
package net.minecraft;

public interface class_1836 {
}

// Stand-in for Minecraft's placed feature (intermediary class_6796): only what the mod uses (its registry key).
package net.minecraft;

public final class class_6796 {
}

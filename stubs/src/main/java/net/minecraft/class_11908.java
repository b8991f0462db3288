// Stand-in for Minecraft's key event (intermediary class_11908): only what the mod uses.
package net.minecraft;

public record class_11908(int comp_4795, int scancode, int modifiers) {
}

// Stand-in for Minecraft's character event (intermediary class_11905): a character typed, as the game hands it to a screen.
package net.minecraft;

public record class_11905(int codepoint, int modifiers) {
}

// Stand-in for Minecraft's advancement holder (intermediary class_8779): only what the mod uses.
package net.minecraft;

/** An advancement: its id and its criteria names. */
public record class_8779(class_2960 id, java.util.Set<String> criteria) {
}

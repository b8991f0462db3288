// Stand-in for Minecraft's permission (intermediary class_12099): only what the mod uses.
package net.minecraft;

/** A permission, named by the level it needs. */
public record class_12099(int level) {
    /** The game-master (operator) permission. */
    public static final class_12099 field_63210 = new class_12099(2);
}

// Stand-in for Minecraft's teleport transition (intermediary class_5454): only what the mod uses.
package net.minecraft;

/** Where a teleport goes: level, position, motion, rotation, and what runs after. */
public record class_5454(class_3218 level, class_243 position, class_243 motion, float yRot, float xRot, After after) {
    /** Runs after the teleport. */
    @FunctionalInterface
    public interface After { void accept(class_1297 entity); }

    public static final After field_52245 = entity -> {};
}

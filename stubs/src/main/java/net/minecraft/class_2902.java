// Stand-in for Minecraft's heightmap (intermediary class_2902): only what the mod uses.
package net.minecraft;

public class class_2902 {
    /** Which blocks a heightmap counts. */
    public enum class_2903 {
        field_13197, field_13200, field_13203
    }
}

// Stand-in for Minecraft's generation step (intermediary class_2893): only what the mod uses.
package net.minecraft;

public final class class_2893 {
    private class_2893() { }

    /** A decoration step of world generation. */
    public enum class_2895 {
        field_13178
    }
}

// Stand-in for Minecraft's platform info (intermediary class_11906): only what the mod uses.
package net.minecraft;

public final class class_11906 {
    private class_11906() {}
    /** Whether the game runs on macOS. */
    public static final boolean field_62590 = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
}

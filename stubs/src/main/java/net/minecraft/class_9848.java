// Stand-in for Minecraft's ARGB colour helpers (intermediary class_9848): only what the mod uses.
package net.minecraft;

public final class class_9848 {
    private class_9848() {}

    /** White with the given alpha (0 to 1). */
    public static int method_61317(float alpha) { return Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * 255.0F) << 24 | 0xFFFFFF; }
}

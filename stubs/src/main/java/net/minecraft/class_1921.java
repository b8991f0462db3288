// Stand-in for Minecraft's render type (intermediary class_1921): only what the mod uses. Not the real thing (nothing is drawn).
package net.minecraft;

public class class_1921 {
    private static final class_1921 CUTOUT = new class_1921();

    /** Forge's SRG name for the cutout block render type. */
    public static class_1921 m_110463_() { return CUTOUT; }
}

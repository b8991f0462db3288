// Stand-in for Minecraft's overlay texture (intermediary class_4608): only what the mod uses.
package net.minecraft;

public final class class_4608 {
    private class_4608() {}
    /** The packed "no overlay" coordinates. */
    public static final int field_21444 = 10 << 16;
}

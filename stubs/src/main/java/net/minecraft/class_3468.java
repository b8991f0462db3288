// Stand-in for Minecraft's statistics (intermediary class_3468): only what the mod uses.
package net.minecraft;

public final class class_3468 {
    private class_3468() {}
    /** A custom statistic's id. */
    public static final class_2960 field_15382 = class_2960.method_60656("field_15382");
}

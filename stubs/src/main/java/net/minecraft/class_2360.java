// Stand-in for Minecraft's block state properties (intermediary class_2360): only what the mod uses.
package net.minecraft;

public final class class_2360 {
    private class_2360() { }

    public static final class_2758 field_11097 = class_2758.method_11867("age", 0, 3);
}

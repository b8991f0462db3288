// Stand-in for Minecraft's chunk ticket type (intermediary class_3230): only what the mod uses.
package net.minecraft;

public final class class_3230 {
    public static final class_3230 field_54211 = new class_3230();

    private class_3230() {}
}

// Stand-in for Minecraft's spawn placement types (intermediary class_9169): only what the mod uses.
package net.minecraft;

public final class class_9169 {
    private class_9169() {}
    public static final class_9168 field_48742 = new class_9168() {};
    public static final class_9168 field_48743 = new class_9168() {};
    public static final class_9168 field_48744 = new class_9168() {};
    public static final class_9168 field_48745 = new class_9168() {};
}

// Stand-in for Minecraft's light block (intermediary class_6089): only what the mod uses.
package net.minecraft;

public class class_6089 extends class_2248 {
    /** The light level, 0 to 15. */
    public static final class_2758 field_31187 = class_2758.method_11867("level", 0, 15);

    public class_6089(class_4970.class_2251 properties) { super(properties); }
}

// Stand-in for Minecraft's respawn anchor block (intermediary class_4969): only what the mod uses.
package net.minecraft;

public class class_4969 extends class_2248 {
    /** The anchor's charges, 0 to 4. */
    public static final class_2758 field_23153 = class_2758.method_11867("charges", 0, 4);

    public class_4969(class_4970.class_2251 properties) { super(properties); }
}

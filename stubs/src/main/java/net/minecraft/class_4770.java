// Stand-in for Minecraft's base fire block (intermediary class_4770): only what the mod uses.
package net.minecraft;

public abstract class class_4770 extends class_2248 {
    /** The stand-in's fire: a block of its own kind, minecraft:fire (class_2246 gives it its id), that nothing bumps into. */
    static final class_4770 FIRE = new class_4770(class_4970.class_2251.method_9637().method_9634()) { { solid = false; } };

    public class_4770(class_4970.class_2251 properties) { super(properties); }

    /** Fire can go where there is air. */
    public static boolean method_30032(class_1937 level, class_2338 pos, class_2350 direction) { return level.method_8320(pos).method_26215(); }

    /** The fire state for a position. */
    public static class_2680 method_24416(class_1922 level, class_2338 pos) { return FIRE.method_9564(); }
}

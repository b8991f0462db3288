// Stand-in for Minecraft's layered cauldron block (intermediary class_5556): only what the mod uses.
package net.minecraft;

public class class_5556 extends class_2248 {
    /** The water level, 1 to 3. */
    public static final class_2758 LEVEL = class_2758.method_11867("level", 1, 3);

    public class_5556(class_4970.class_2251 properties) { super(properties); }

    /** Lowers the cauldron's water by one level. */
    public static void method_31650(class_2680 state, class_1937 level, class_2338 pos) {
        if (state.method_28498(LEVEL) && state.method_11654(LEVEL) > 1) level.method_8501(pos, state.method_11657(LEVEL, state.method_11654(LEVEL) - 1));
    }
}

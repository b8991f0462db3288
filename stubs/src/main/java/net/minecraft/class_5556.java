// Stand-in for Minecraft's layered cauldron block (intermediary class_5556): only what the mod uses.
package net.minecraft;

public class class_5556 extends class_2248 {
    /** The water level, 1 to 3. */
    public static final class_2758 LEVEL = class_2758.method_11867("level", 1, 3);

    public class_5556(class_4970.class_2251 properties) { super(properties); }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(LEVEL); }

    /** Lowers the cauldron's water by one level; the last one leaves it an empty cauldron. */
    public static void method_31650(class_2680 state, class_1937 level, class_2338 pos) {
        int water = state.method_11654(LEVEL) - 1;
        level.method_8501(pos, water == 0 ? class_2246.CAULDRON.method_9564() : state.method_11657(LEVEL, water));
    }
}

// Stand-in for Minecraft's sweet berry bush block (intermediary class_3830): only what the mod uses.
package net.minecraft;

public class class_3830 extends class_2248 {
    /** The bush's age, 0 to 3. */
    public static final class_2758 field_17000 = class_2758.method_11867("age", 0, 3);

    public class_3830(class_4970.class_2251 properties) { super(properties); solid = false; }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_17000); }
    /** A bush stands on grass or dirt. */
    @Override protected boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        class_2680 below = level.method_8320(pos.method_10074());
        return below.method_27852(class_2246.field_10219) || below.method_27852(class_2246.field_10566);
    }
    /** Now and then a random tick ripens it by one age, up to 3. */
    @Override protected void method_9514(class_2680 state, class_3218 level, class_2338 pos, class_5819 random) {
        int age = state.method_11654(field_17000);
        if (age < 3 && random.method_43048(5) == 0) level.method_8652(pos, state.method_11657(field_17000, age + 1), 2);
    }
}

// Stand-in for Minecraft's sweet berry bush block (intermediary class_3830): only what the mod uses.
package net.minecraft;

public class class_3830 extends class_2248 {
    /** The bush's age, 0 to 3. */
    public static final class_2758 field_17000 = class_2758.method_11867("age", 0, 3);

    public class_3830(class_4970.class_2251 properties) { super(properties); solid = false; }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_17000); }
}

// Stand-in for Minecraft's camel (intermediary class_7689): only what the mod uses.
package net.minecraft;

public class class_7689 extends class_1496 {
    public class_7689(class_1299<? extends class_7689> type, class_1937 level) { super(type, level); }

    /** A rider-driven jump: the camel marks itself as jumping. */
    @Override protected void method_45343(float strength, class_243 input) { this.field_64356 = true; }
}

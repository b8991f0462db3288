// Stand-in for Minecraft's ground path navigation (intermediary class_1409): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1409 extends class_1408 {
    public class_1409(class_1308 mob, class_1937 level) { super(mob, level); }

    protected boolean method_26338(class_7 type) { return type != class_7.field_14 && type != class_7.field_3 && type != class_7.field_9; }
}

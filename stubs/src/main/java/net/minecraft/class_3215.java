// Stand-in for Minecraft's server chunk cache (intermediary class_3215): only what the mod uses; the stand-in's one flat level is always loaded and tracks nothing.
package net.minecraft;

public class class_3215 extends class_2802 {
    public class_3215(class_3218 level) { super(level); }

    public void method_66009(class_3230 type, class_1923 pos, int radius) { }
    public void method_18753(class_1297 entity) { }
    public void method_18755(class_1297 entity) { }
}

// Stand-in for Minecraft's float (swim) goal (intermediary class_1347): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1347 extends class_1352 {
    public class_1347(class_1308 mob) {}

    @Override public boolean method_6264() { return false; }
}

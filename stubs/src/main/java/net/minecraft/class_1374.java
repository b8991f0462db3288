// Stand-in for Minecraft's panic goal (intermediary class_1374): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1374 extends class_1352 {
    public class_1374(class_1314 mob, double speed) {}

    @Override public boolean method_6264() { return false; }
}

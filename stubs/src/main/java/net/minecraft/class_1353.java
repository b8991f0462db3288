// Stand-in for Minecraft's follow parent goal (intermediary class_1353): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1353 extends class_1352 {
    public class_1353(class_1429 animal, double speed) {}

    @Override public boolean method_6264() { return false; }
}

// Stand-in for Minecraft's random look around goal (intermediary class_1376): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1376 extends class_1352 {
    public class_1376(class_1308 mob) {}

    @Override public boolean method_6264() { return false; }
}

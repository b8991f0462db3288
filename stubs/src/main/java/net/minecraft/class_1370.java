// Stand-in for Minecraft's goal for a mob with a speed (intermediary class_1370): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1370 extends class_1352 {
    public class_1370(class_1314 mob, double speed) {}

    @Override public boolean method_6264() { return false; }
}

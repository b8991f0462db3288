// Stand-in for Minecraft's look-at-entity goal (intermediary class_1361): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1361 extends class_1352 {
    public class_1361(class_1308 mob, Class<? extends class_1309> lookAt, float range) {}

    @Override public boolean method_6264() { return false; }
}

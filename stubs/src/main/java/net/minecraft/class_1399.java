// Stand-in for Minecraft's hurt by target goal (intermediary class_1399): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1399 extends class_1352 {
    public class_1399(class_1314 mob, Class<?>... ignored) {}

    @Override public boolean method_6264() { return false; }
}

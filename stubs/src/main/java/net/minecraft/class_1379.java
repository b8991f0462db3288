// Stand-in for Minecraft's random stroll goal (intermediary class_1379): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1379 extends class_1352 {
    private boolean forced;

    public class_1379(class_1314 mob, double speed) {}
    public class_1379(class_1314 mob, double speed, int interval) {}

    @Override public boolean method_6264() { boolean go = forced; forced = false; return go; }
    @Override public boolean method_6266() { return false; }
    public void method_6304() { forced = true; }
}

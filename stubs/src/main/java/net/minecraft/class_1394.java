// Stand-in for Minecraft's water-avoiding random stroll goal (intermediary class_1394): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1394 extends class_1379 {
    public class_1394(class_1314 mob, double speed) { super(mob, speed); }
}

// Stand-in for Minecraft's random-position stroll goal (intermediary class_1395): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1395 extends class_1379 {
    public class_1395(class_1314 mob, double speed) { super(mob, speed); }
}

// Stand-in for Minecraft's wander goal with a chance interval (intermediary class_1378): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1378 extends class_1379 {
    public class_1378(class_1314 mob, double speed, int interval) { super(mob, speed, interval); }
}

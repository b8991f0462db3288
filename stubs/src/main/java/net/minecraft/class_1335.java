// Stand-in for Minecraft's move control (intermediary class_1335): only what the mod uses. Not the real thing (no movement is simulated).
package net.minecraft;

public class class_1335 {
    protected final class_1308 mob;
    private double x, y, z, speed;

    public class_1335(class_1308 mob) { this.mob = mob; this.x = mob.method_23317(); this.y = mob.method_23318(); this.z = mob.method_23321(); }

    public void method_6239(double x, double y, double z, double speed) { this.x = x; this.y = y; this.z = z; this.speed = speed; }
    public double method_6236() { return x; }
    public double method_6235() { return y; }
    public double method_6237() { return z; }
    public double method_6242() { return speed; }
}

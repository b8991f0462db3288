// Stand-in for Minecraft's move control (intermediary class_1335): only what the mod uses. Not the real thing: it
// turns the mob toward where it is wanted and sets its pace; its travel step moves it there.
package net.minecraft;

public class class_1335 {
    protected final class_1308 mob;
    private double x, y, z, speed;
    private boolean wanted;

    public class_1335(class_1308 mob) { this.mob = mob; this.x = mob.method_23317(); this.y = mob.method_23318(); this.z = mob.method_23321(); }

    public void method_6239(double x, double y, double z, double speed) { this.x = x; this.y = y; this.z = z; this.speed = speed; wanted = true; }
    public double method_6236() { return x; }
    public double method_6235() { return y; }
    public double method_6237() { return z; }
    public double method_6242() { return speed; }

    /** One tick: a mob wanted somewhere faces it and walks at its speed times its movement speed; else it stands. */
    public void method_6240() {
        double dx = x - mob.method_23317(), dz = z - mob.method_23321();
        if (!wanted || dx * dx + dz * dz < 2.5E-7) { mob.field_6250 = 0; return; }
        wanted = false;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        mob.method_36456(yaw);
        mob.method_5636(yaw);
        mob.method_6125((float) (speed * mob.method_45325(class_5134.field_23719)));
    }
}

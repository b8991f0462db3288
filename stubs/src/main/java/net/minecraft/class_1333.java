// Stand-in for Minecraft's look control (intermediary class_1333): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1333 {
    protected final class_1308 mob;
    private double x, y, z;
    private boolean looking;

    public class_1333(class_1308 mob) { this.mob = mob; }

    public void method_20248(double x, double y, double z) { this.x = x; this.y = y; this.z = z; looking = true; }
    public void method_6230(double x, double y, double z, float maxYaw, float maxPitch) { method_20248(x, y, z); }
    public void method_6226(class_1297 target, float maxYaw, float maxPitch) { method_20248(target.method_23317(), target.method_23320(), target.method_23321()); }
}

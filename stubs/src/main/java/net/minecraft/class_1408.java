// Stand-in for Minecraft's path navigation (intermediary class_1408): only what the mod uses. Not the real thing.
// No pathfinding: a move request sends the mob in a straight line toward where it was sent (method_6360, each tick).
package net.minecraft;

public abstract class class_1408 {
    protected final class_1308 field_6684;
    protected final class_1937 field_6677;
    protected class_11 field_6681;
    protected class_8 field_6678 = new class_8();
    private boolean canSwim;
    private class_243 goal;
    private double speed;

    protected class_1408(class_1308 mob, class_1937 level) { this.field_6684 = mob; this.field_6677 = level; }

    public boolean method_6337(double x, double y, double z, double speed) { goal = new class_243(x, y, z); this.speed = speed; return true; }
    public boolean method_6335(class_1297 target, double speed) { return method_6337(target.method_23317(), target.method_23318(), target.method_23321(), speed); }
    public class_11 method_6352(double x, double y, double z, int reach) { return null; }
    public class_11 method_6348(class_2338 pos, int reach) { return null; }
    public boolean method_6334(class_11 path, double speed) { field_6681 = path; this.speed = speed; return path != null; }
    public void method_6340() { field_6681 = null; goal = null; }
    public boolean method_6357() { return goal == null && field_6681 == null; }
    public boolean method_23966() { return !method_6357(); }
    protected void method_6339() {}
    public void method_6354(boolean canSwim) { this.canSwim = canSwim; }
    public void method_70687(boolean value) {}
    public boolean method_6333(class_2338 pos) { return true; }

    /** One tick: a mob sent somewhere is steered straight at it until it stands there. */
    public void method_6360() {
        if (goal == null) return;
        double dx = goal.field_1352 - field_6684.method_23317(), dz = goal.field_1350 - field_6684.method_23321();
        if (dx * dx + dz * dz < 0.25) { goal = null; return; }
        field_6684.method_5962().method_6239(goal.field_1352, goal.field_1351, goal.field_1350, speed);
    }
}

// Stand-in for Minecraft's melee attack goal (intermediary class_1366): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1366 extends class_1352 {
    protected final class_1314 mob;

    public class_1366(class_1314 mob, double speed, boolean followEvenIfNotSeen) { this.mob = mob; }

    @Override public boolean method_6264() { return mob.method_5968() != null && mob.method_5968().method_5805(); }
}

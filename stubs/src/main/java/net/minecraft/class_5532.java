// Stand-in for Minecraft's random position finder (intermediary class_5532): only what the mod uses.
package net.minecraft;

public final class class_5532 {
    private class_5532() {}

    /** A spot up to {@code horizontal} blocks from the mob, straight away from {@code from}; the stand-in has no pathfinding. */
    public static class_243 method_31511(class_1314 mob, int horizontal, int vertical, class_243 from) {
        double dx = mob.method_23317() - from.field_1352, dz = mob.method_23321() - from.field_1350;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0E-4) return null;
        return new class_243(mob.method_23317() + dx / length * horizontal, mob.method_23318(), mob.method_23321() + dz / length * horizontal);
    }
}

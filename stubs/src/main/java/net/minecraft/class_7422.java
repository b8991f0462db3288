// Stand-in for Minecraft's position delta codec (intermediary class_7422): only what the mod uses.
package net.minecraft;

/** Decodes positions sent as deltas (in 1/4096 block) from a base position. */
public class class_7422 {
    private class_243 base = class_243.field_1353;

    public class_243 method_43489(long dx, long dy, long dz) {
        return new class_243(base.field_1352 + dx / 4096.0, base.field_1351 + dy / 4096.0, base.field_1350 + dz / 4096.0);
    }
    public void method_43494(class_243 base) { this.base = base; }
}

// Stand-in for Minecraft's float (swim) goal (intermediary class_1347): only what the mod uses. Not the real thing.
package net.minecraft;

/** A mob whose eyes are under water or in lava swims up (it jumps in the fluid) until its head is out again. */
public class class_1347 extends class_1352 {
    private final class_1308 mob;

    public class_1347(class_1308 mob) { this.mob = mob; }

    @Override public boolean method_6264() { return mob.method_5869() || mob.method_5777(class_3486.field_15518); }
    @Override public void method_6268() { mob.method_6100(true); }
    @Override public void method_6270() { mob.method_6100(false); }
}

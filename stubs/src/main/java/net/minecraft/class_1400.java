// Stand-in for Minecraft's nearest attackable target goal (intermediary class_1400): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1400<T extends class_1309> extends class_1352 {
    protected final class_1308 mob;
    protected final Class<T> field_6643;
    protected class_4051 field_6642;
    protected class_1309 field_6644;

    public class_1400(class_1308 mob, Class<T> targetType, boolean mustSee) { this.mob = mob; this.field_6643 = targetType; }

    /** Picks the nearest living entity of the target type within 16 blocks. */
    @Override public boolean method_6264() {
        field_6644 = null;
        class_1937 level = mob.method_73183();
        if (level == null) return false;
        double best = 16.0 * 16.0;
        for (T candidate : level.method_8390(field_6643, mob.method_5829().method_1014(16.0), e -> e != mob && e.method_5805())) {
            double d = mob.method_5858(candidate);
            if (d <= best) { best = d; field_6644 = candidate; }
        }
        return field_6644 != null;
    }
    @Override public boolean method_6266() { return field_6644 != null && field_6644.method_5805(); }
    @Override public void method_6269() { mob.method_5980(field_6644); }
    @Override public void method_6270() { mob.method_5980(null); }
}

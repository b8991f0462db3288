// Stand-in for Minecraft's composter block (intermediary class_3962): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/** A composter: a compostable item used on it raises its level by the item's chance (the first always), up to 7. */
public class class_3962 extends class_2248 {
    /** The chance each item fills the composter by one layer. */
    public static final Map<class_1935, Float> field_17566 = new HashMap<>();
    public static final class_2758 field_17565 = class_2758.method_11867("level", 0, 8);
    /** Where the composter reads an item's chance: the map above; NeoForge's patch reads its compostables data map instead. */
    public static ToDoubleFunction<class_1792> chances = item -> field_17566.getOrDefault(item, 0.0F);

    public class_3962(class_4970.class_2251 settings) { super(settings); }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_17565); }

    @Override protected class_1269 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        int layers = state.method_11654(field_17565);
        double chance = stack.method_7960() ? 0 : chances.applyAsDouble(stack.method_7909());
        if (layers >= 7 || chance <= 0) return super.method_55765(stack, state, level, pos, player, hand, hit);
        if (!level.method_8608()) {
            if (layers == 0 || level.method_8409().method_43058() < chance) level.method_8652(pos, state.method_11657(field_17565, layers + 1), 3);
            if (!player.method_68878()) stack.method_7934(1);
        }
        return class_1269.field_5812;
    }
}

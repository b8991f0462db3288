/*
 * Food item that, when method_7861 runs on the server, gives the eater the effect from its
 * supplier and then returns whatever the superclass produces.
 */
package com.galvomex.fantasy.item;

import java.util.function.Supplier;

import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

/**
 * A stew that applies its effect, server-side, when it is eaten.
 */
public class StewItem extends TooltipItem {
    private final Supplier<class_1293> effect;

    public StewItem(class_1792.class_1793 properties, Supplier<class_1293> effect) {
        super(properties);
        this.effect = effect;
    }

    @Override
    public class_1799 method_7861(class_1799 stack, class_1937 level, class_1309 entity) {
        // On the client the effect is skipped, but the superclass call still runs on both sides.
        if (!level.method_8608())
            entity.method_6092(effect.get());
        return super.method_7861(stack, level, entity);
    }
}

package com.galvomex.fantasy.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read-only handles on a nearest-target goal: its target type, conditions and current target. */
@Mixin(net.minecraft.class_1400.class)
public interface NearestTargetGoalAccess {

    /**
     * No setters are generated, so these handles cannot change the goal.
     */
    @Accessor("field_6643")
    Class<?> fantasy$targetType();

    @Accessor("field_6642")
    net.minecraft.class_4051 fantasy$targetConditions();

    @Accessor("field_6644")
    net.minecraft.class_1309 fantasy$target();
}

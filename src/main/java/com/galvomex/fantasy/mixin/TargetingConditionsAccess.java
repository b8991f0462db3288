package com.galvomex.fantasy.mixin;

import net.minecraft.class_4051;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the selector a target test was built with. */
@Mixin(class_4051.class)
public interface TargetingConditionsAccess {

    /**
     * This is a getter only. The field name must match the target, or applying fails.
     */
    @Accessor("field_28405")
    class_4051.class_10254 fantasy$selector();
}

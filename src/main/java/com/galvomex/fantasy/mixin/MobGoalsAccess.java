package com.galvomex.fantasy.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Handles on a mob's two protected goal selectors.
 */
@Mixin(net.minecraft.class_1308.class)
public interface MobGoalsAccess {

    /**
     * These return the selector objects held in the fields, so goals added through them act on the
     * mob.
     */
    @Accessor("field_6185")
    net.minecraft.class_1355 fantasy$targetSelector();

    @Accessor("field_6201")
    net.minecraft.class_1355 fantasy$goalSelector();
}

package com.galvomex.fantasy.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the entity an entity-bound sound instance follows.
 */
@Mixin(net.minecraft.class_1106.class)
public interface EntityBoundSoundAccess {

    /**
     * Read-only: no setter is generated, so the followed entity cannot be reassigned through this.
     */
    @Accessor("field_5455")
    net.minecraft.class_1297 fantasy$entity();
}

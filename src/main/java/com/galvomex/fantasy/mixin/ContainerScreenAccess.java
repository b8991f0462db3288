package com.galvomex.fantasy.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a container screen's protected panel position and width.
 */
@Mixin(net.minecraft.class_465.class)
public interface ContainerScreenAccess {

    /**
     * Accessor names must match the target's field names exactly, or the mixin fails to apply.
     */
    @Accessor("field_2776")
    int fantasy$leftPos();

    @Accessor("field_2800")
    int fantasy$topPos();

    @Accessor("field_2792")
    int fantasy$imageWidth();
}

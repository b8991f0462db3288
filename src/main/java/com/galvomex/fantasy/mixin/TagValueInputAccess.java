package com.galvomex.fantasy.mixin;

import net.minecraft.class_11352;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reaches the raw compound a typed value input was built from. */
@Mixin(class_11352.class)
public interface TagValueInputAccess {

    /**
     * The accessor name must match the target field exactly, or the mixin fails to apply.
     */
    @Accessor("field_60382")
    class_2487 fantasy$tag();
}

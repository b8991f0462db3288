/*
 * Runs LureBrewing.addMixes at the tail of the static builder method, so the lure mixes go onto
 * the same builder after everything that method has already added.
 */
package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.lure.LureBrewing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the lure brews from {@link LureBrewing} to the potion brewing builder.
 */
@Mixin(net.minecraft.class_1845.class)
public abstract class PotionBrewingMixin {

    @Inject(method = "method_59699", at = @At(value = "TAIL"))
    private static void fantasy$lureMixes(net.minecraft.class_1845.class_9665 builder, CallbackInfo ci) {
        LureBrewing.addMixes(builder);
    }
}

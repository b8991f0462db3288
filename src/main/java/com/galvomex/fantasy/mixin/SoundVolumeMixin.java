/*
 * Multiplies the volume from class_1140's method_4853 by the factor SoundVolumes gives for the
 * sound.
 */
package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.client.SoundVolumes;

import net.minecraft.class_1113;
import net.minecraft.class_1140;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Scales the final volume of a sound by the factor of its kind. */
@Mixin(class_1140.class)
public abstract class SoundVolumeMixin {

    /**
     * Runs at RETURN so the final computed volume is scaled, and it needs cancellable to replace
     * the return value.
     */
    @Inject(method = "method_4853(Lnet/minecraft/class_1113;)F", at = @At("RETURN"), cancellable = true)
    private void fantasy$kindVolume(class_1113 sound, CallbackInfoReturnable<Float> result) {
        float factor = SoundVolumes.factor(sound);
        // A factor of 1 leaves the result untouched. A volume of 0.8 with a factor of 0.5 becomes
        // 0.4.
        if (factor != 1f) {
            result.setReturnValue(result.getReturnValueF() * factor);
        }
    }
}

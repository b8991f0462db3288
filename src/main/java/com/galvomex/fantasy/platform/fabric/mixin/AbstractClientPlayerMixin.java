/*
 * Wraps the float interpolation call inside the client player's FOV method.
 * FantasyClient.fovModifier receives the player, the raw scale argument and vanilla's interpolated
 * result, and its return value replaces that result.
 */
package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.client.FantasyClient;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_742.class)
abstract class AbstractClientPlayerMixin {
    @WrapOperation(
            method = "method_3118",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3532;method_16439(FFF)F")
    )
    private float fantasy$fovModifier(
            float delta,
            float previousScale,
            float scale,
            Operation<Float> original) {
        // Vanilla's interpolation runs first with its arguments unchanged, so the hook adjusts a
        // finished value.
        return FantasyClient.fovModifier((class_742) (Object) this, scale, original.call(delta, previousScale, scale));
    }
}

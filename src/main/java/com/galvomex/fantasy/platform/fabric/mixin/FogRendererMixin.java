/*
 * Hooks the fog setup of class_758 just after field_60585 is written. For the lava fog type it
 * overwrites two distance fields with the mod's lava fog distance.
 */
package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.client.FantasyClient;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_5636;
import net.minecraft.class_7285;
import net.minecraft.class_758;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the lava fog distances with {@link FantasyClient#lavaFogDistance()} when that is positive,
 * right after the fog setup stores {@code field_60585}.
 */
@Mixin(class_758.class)
abstract class FogRendererMixin {
    @Inject(method = "method_3211", at = @At(value = "FIELD", target = "Lnet/minecraft/class_7285;field_60585:F", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void fantasy$lavaFog(CallbackInfoReturnable<?> cir, @Local class_7285 data, @Local class_5636 type) {
        // Other fog types get -1, which fails the positive check below, so their vanilla distances
        // stand. A zero or negative lava distance leaves vanilla's values as well.
        float override = type == class_5636.field_27885 ? FantasyClient.lavaFogDistance() : -1f;
        if (override > 0f) {
            // Because the hook is shifted after the field_60585 write, these assignments overwrite
            // whatever vanilla stored earlier in the setup.
            data.field_60582 = 0f;
            data.field_60584 = override;
        }
    }
}

/*
 * Passes the value returned by class_1657's method_7351 through FantasyEvents.breakSpeed, together
 * with the player, and returns the hook's result instead.
 */
package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.FantasyEvents;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets {@link FantasyEvents#breakSpeed} adjust the player's block break speed.
 */
@Mixin(class_1657.class)
abstract class PlayerMixin {
    @ModifyReturnValue(method = "method_7351", at = @At("RETURN"))
    private float fantasy$mountedBreakSpeed(float speed) {
        // The hook receives the value at each return of the method, so it adjusts the fully
        // computed speed.
        return FantasyEvents.breakSpeed((class_1657) (Object) this, speed);
    }
}

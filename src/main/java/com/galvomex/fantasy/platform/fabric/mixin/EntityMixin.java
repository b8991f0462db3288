/*
 * Cancels the start of riding at the head of class_1297's ride method, making it return false
 * whenever FantasyEvents.onMount refuses.
 */
package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.FantasyEvents;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link FantasyEvents#onMount} veto an entity starting to ride a vehicle.
 */
@Mixin(class_1297.class)
abstract class EntityMixin {
    @Inject(method = "method_5873(Lnet/minecraft/class_1297;ZZ)Z", at = @At("HEAD"), cancellable = true)
    private void fantasy$keepRidersOnTheirMount(class_1297 vehicle, boolean force, boolean sendEventAndTriggers, CallbackInfoReturnable<Boolean> cir) {
        // The third argument is always true. A true result from onMount means the ride is refused,
        // so the vanilla body never runs and the caller sees false.
        if (FantasyEvents.onMount((class_1297) (Object) this, vehicle, true)) {
            cir.setReturnValue(false);
        }
    }
}

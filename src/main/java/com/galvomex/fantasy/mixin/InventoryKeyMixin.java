package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.client.FantasyClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Answers {@code false} to the game mode's riding-inventory check unless
 * {@link FantasyClient#mountScreenOnInventoryKey()} allows the mount's screen.
 */
@Mixin(net.minecraft.class_636.class)
public abstract class InventoryKeyMixin {

    /**
     * When the mount's screen is not allowed, false is returned before the original check runs.
     * Otherwise the original result stands.
     */
    @Inject(method = "method_2895", at = @At("HEAD"), cancellable = true)
    private void fantasy$ownInventoryForPassengers(CallbackInfoReturnable<Boolean> result) {
        if (!FantasyClient.mountScreenOnInventoryKey()) {
            result.setReturnValue(false);
        }
    }
}

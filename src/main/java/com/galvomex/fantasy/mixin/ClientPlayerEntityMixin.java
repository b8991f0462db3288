package com.galvomex.fantasy.mixin;

import net.minecraft.client.entity.player.ClientPlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the second passenger of a mount from being treated as riding a horse, so only the front rider uses the jump bar
 */
@Mixin(ClientPlayerEntity.class)
public abstract class ClientPlayerEntityMixin {

    /**
     * Runs at HEAD and cancels only for the passenger at index 1. Every other player falls through
     * to the original check unchanged.
     */
    @Inject(method = "isRidingHorse", at = @At("HEAD"), cancellable = true)
    public void canInteractWithJumpBarWhileRidingHorse(CallbackInfoReturnable<Boolean> info) {
        final ClientPlayerEntity self = (ClientPlayerEntity) (Object) this;
        if(self.func_184218_aH()) {
            // Index 1 is the second seat. Index 0, the front rider, keeps the normal result.
            if(self.func_184187_bx().func_184188_bt().indexOf(self) == 1) {
                info.setReturnValue(false);
                info.cancel();
            }
        }
    }

}

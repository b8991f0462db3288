/*
 * Hooks every return of PlayerController's isRidingHorse and narrows its original answer based on
 * the client player's position among the riders.
 */
package com.galvomex.fantasy.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerController;
import net.minecraft.entity.player.PlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Only the front rider of a mount may open its inventory
 */
@Mixin(PlayerController.class)
public abstract class PlayerControllerMixin {
    @Inject(method = "isRidingHorse", at = @At("RETURN"), cancellable = true)
    public void canOpenHorseInventoryWhileRiding(CallbackInfoReturnable<Boolean> info) {
        // Reads the client's own player rather than a method parameter.
        PlayerEntity player = Minecraft.func_71410_x().field_71439_g;
        // The && short-circuits, so the ridden-entity chain is only evaluated when the original
        // result is true. A player at index 1 in that list gets false.
        info.setReturnValue(info.getReturnValue() && player.func_184187_bx().func_184188_bt().indexOf(player) == 0);
    }
}

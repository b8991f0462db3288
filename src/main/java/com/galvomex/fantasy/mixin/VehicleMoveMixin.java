package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.entity.FantasyBeast;

import net.minecraft.class_2833;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Filters outdated vehicle move packets and notes when the game corrects a
 * vehicle's position.
 */
@Mixin(class_3244.class)
public abstract class VehicleMoveMixin {

    /**
     * Cancelling at HEAD skips all of the game's handling of this packet, including any correction
     * it would send.
     */
    @Inject(method = "method_12078", at = @At("HEAD"), cancellable = true)
    private void fantasy$dropOutdatedMoves(class_2833 packet, CallbackInfo ci) {
        class_3222 player = ((class_3244) (Object) this).field_14140;
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null || !server.method_18854()) {
            // Only judged once the packet is handled on the server thread.
            return;
        }
        if (FantasyBeast.dropsVehicleMove(player, packet)) {
            ci.cancel();
        }
    }

    /** Runs where the game sends the vehicle's corrected position back to the player. */
    @Inject(method = "method_12078", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_2692;method_65305(Lnet/minecraft/class_1297;)Lnet/minecraft/class_2692;"))
    private void fantasy$awaitEchoAfterRefusal(class_2833 packet, CallbackInfo ci) {
        // Injected just before the call that builds the correction, so this runs only on paths
        // where the game corrects the vehicle. It never runs for packets cancelled at HEAD.
        FantasyBeast.vanillaCorrectedVehicle(((class_3244) (Object) this).field_14140);
    }
}

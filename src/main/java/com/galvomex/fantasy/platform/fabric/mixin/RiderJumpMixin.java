package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.FantasyEvents;

import net.minecraft.class_1309;
import net.minecraft.class_1496;
import net.minecraft.class_7689;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports jumps started through {@code method_45343} of {@link net.minecraft.class_1496} and
 * {@link net.minecraft.class_7689} to {@link FantasyEvents#onLivingJump}, right after they set
 * {@code field_64356}; these paths don't go through {@link net.minecraft.class_1309#method_6043}.
 */
@Mixin({class_1496.class, class_7689.class})
abstract class RiderJumpMixin {
    @Inject(method = "method_45343", at = {
        @At(value = "FIELD", target = "Lnet/minecraft/class_1496;field_64356:Z", shift = At.Shift.AFTER),
        @At(value = "FIELD", target = "Lnet/minecraft/class_7689;field_64356:Z", shift = At.Shift.AFTER)
    })
    private void fantasy$onRidersJump(CallbackInfo ci) {
        // Called after the field_64356 access in method_45343, so these rider-driven jumps reach
        // the same onLivingJump hook as ordinary ones. The cast assumes both targets are
        // class_1309.
        FantasyEvents.onLivingJump((class_1309) (Object) this);
    }
}

package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.FantasyEvents;

import net.minecraft.class_1309;
import net.minecraft.class_1589;
import net.minecraft.class_1621;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports jumps to {@link FantasyEvents#onLivingJump} right after {@code method_6043} sets the
 * {@code field_64356} jump flag.
 */
@Mixin({class_1309.class, class_1621.class, class_1589.class})
abstract class LivingEntityMixin {
    // One target per class whose method_6043 sets field_64356.
    @Inject(method = "method_6043", at = {
        @At(value = "FIELD", target = "Lnet/minecraft/class_1309;field_64356:Z", shift = At.Shift.AFTER),
        @At(value = "FIELD", target = "Lnet/minecraft/class_1621;field_64356:Z", shift = At.Shift.AFTER),
        @At(value = "FIELD", target = "Lnet/minecraft/class_1589;field_64356:Z", shift = At.Shift.AFTER)
    })
    private void fantasy$onJump(CallbackInfo ci) {
        // Called after each matched access to field_64356 in method_6043, so the hook sees the
        // flag as just stored. The cast treats all three targets as class_1309.
        FantasyEvents.onLivingJump((class_1309) (Object) this);
    }
}

package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.client.render.QuestTargetGlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A quest target's glow outline is tinted gold instead of the team colour. */
@Mixin(net.minecraft.class_1297.class)
public abstract class QuestGlowColorMixin {

    @Inject(method = "method_22861", at = @At(value = "HEAD"), cancellable = true)
    private void fantasy$questTargetColor(CallbackInfoReturnable<Integer> cir) {
        if (QuestTargetGlow.glows((net.minecraft.class_1297) (Object) this)) {
            // Channels are red F0, green C0 and blue 40 in the low 24 bits. Non-targets keep the
            // original colour.
            cir.setReturnValue(0x00F0C040); // warm gold
        }
    }
}

/*
 * Short-circuits the client's glow-outline check at its head. A quest target gets true at once,
 * and any other entity falls through to the normal check.
 */
package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.client.render.QuestTargetGlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A quest target is drawn with the glow outline. */
@Mixin(net.minecraft.class_310.class)
public abstract class QuestGlowMixin {

    @Inject(method = "method_27022", at = @At(value = "HEAD"), cancellable = true)
    private void fantasy$questTargetGlows(net.minecraft.class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        // Only a true answer is forced, so no entity loses a glow it would otherwise have.
        if (QuestTargetGlow.glows(entity)) {
            cir.setReturnValue(true);
        }
    }
}

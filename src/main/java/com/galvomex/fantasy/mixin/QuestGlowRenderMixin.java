/*
 * Answers the entity's camera-position render check with true for a quest target before the normal
 * distance test runs. For any other entity the method's own result stands.
 */
package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.client.render.QuestTargetGlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A quest target is rendered at any distance from the camera. */
@Mixin(net.minecraft.class_1297.class)
public abstract class QuestGlowRenderMixin {

    @Inject(method = "method_5727(DDD)Z", at = @At(value = "HEAD"), cancellable = true)
    private void fantasy$drawQuestTarget(double camX, double camY, double camZ, CallbackInfoReturnable<Boolean> cir) {
        // This is the same QuestTargetGlow test the glow hooks use, so an entity that is outlined
        // is also drawn, however far it is from the camera.
        if (QuestTargetGlow.glows((net.minecraft.class_1297) (Object) this)) {
            cir.setReturnValue(true);
        }
    }
}

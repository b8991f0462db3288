/*
 * After the camera is set up each frame, reads the shake offsets for this partial tick and adds
 * their yaw and pitch to the camera's own angles through CameraAccessor. It then rotates the pose
 * stack by the roll, and does nothing when the offsets report none.
 */
package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.client.FantasyClient;
import com.galvomex.fantasy.core.math.CameraShake;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies camera shake offsets to the view rotation after the camera is set up, and rolls the pose stack. */
@Mixin(class_757.class)
abstract class GameRendererMixin {

    @Shadow
    @Final
    private class_4184 field_18765;

    /**
     * Runs just after the camera setup call, so the angles that call sets are kept and the shake
     * is added to them.
     */
    @Inject(method = "method_3188", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_4184;method_19321(Lnet/minecraft/class_1922;Lnet/minecraft/class_1297;ZZF)V",
            shift = At.Shift.AFTER))
    private void fantasy$cameraAngles(float partialTicks, long nanoTime, class_4587 poseStack, CallbackInfo ci) {
        CameraShake.Offsets offsets = FantasyClient.cameraOffsets(partialTicks);
        if (offsets.isNone()) {
            return;
        }

        ((CameraAccessor) this.field_18765)
                .fantasy$setRotation(this.field_18765.method_19330() + offsets.yaw(),
                        this.field_18765.method_19329() + offsets.pitch());

        // Roll is applied to the pose stack, not through the camera setter.
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(offsets.roll()));
    }
}

/*
 * Hooks two points in class_922's rendering and links them through the render state. At the end of
 * the method taking the entity, state and partial tick, it captures a MountedRider, stores it on
 * the state through MountedRider.Holder and rewrites the state's head angles. At the start of the
 * method taking the state and a matrix stack, it reads that pose back and applies it to the
 * matrices.
 */
package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.client.render.MountedRider;

import net.minecraft.class_10042;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a mount drive the pose of anything ridden on it.
 *
 * <p>The rider's pose is captured while the render state is extracted and
 * carried to the model setup by the render state.</p>
 */
@Mixin(class_922.class)
public abstract class RiderRenderMixin {

    @Inject(method = "method_62355(Lnet/minecraft/class_1309;Lnet/minecraft/class_10042;F)V", at = @At("TAIL"))
    private void fantasy$captureMountedRider(
            class_1309 body, class_10042 state, float partialTick, CallbackInfo ci) {
        // The result is stored even when null, which clears any pose an earlier extraction left on
        // the same state object.
        MountedRider pose = MountedRider.capture(body, partialTick, state.field_53446);
        ((MountedRider.Holder) state).fantasy$setMountedRider(pose);

        if (pose != null) {
            // When the flag is set, the angles are negated before the pose computes them and
            // negated back after. With the flag set, a stored yaw of 30 becomes -30, and a headYaw
            // result of 10 is stored as -10.
            float flip = state.field_53455 ? -1f : 1f;
            float yaw = state.field_53447 * flip;
            float pitch = state.field_53448 * flip;
            state.field_53447 = pose.headYaw(yaw, pitch) * flip;
            state.field_53448 = pose.headPitch(yaw, pitch) * flip;
        }
    }

    /**
     * Runs at HEAD, so the pose changes the matrices before any of this method's own transforms.
     */
    @Inject(method = "method_4058(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;FF)V", at = @At("HEAD"))
    private void fantasy$poseMountedRider(
            class_10042 state, class_4587 matrices, float bodyRot, float entityScale, CallbackInfo ci) {
        MountedRider pose = ((MountedRider.Holder) state).fantasy$mountedRider();
        if (pose != null) {
            pose.apply(matrices, bodyRot, entityScale);
        }
    }
}

package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.client.FantasyClient;
import com.galvomex.fantasy.core.math.CameraShake;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1922;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the mount camera shake during camera setup: the yaw/pitch offsets are added to the second
 * rotation call, and the roll is applied to the camera rotation once setup has finished. The offsets
 * are computed by the {@link FantasyClient} hook, so this mixin contains no animation logic. The detached
 * camera's distance goes through {@link FantasyClient#cameraDistance} as well.
 */
@Mixin(class_4184.class)
abstract class CameraMixin {
    @Shadow @Final private Quaternionf field_21518;
    @Shadow @Final private Vector3f field_18714;
    @Shadow @Final private Vector3f field_18715;
    @Shadow @Final private Vector3f field_18716;
    @Shadow @Final private static Vector3f field_52123;
    @Shadow @Final private static Vector3f field_52124;
    @Shadow @Final private static Vector3f field_52125;

    @Shadow private boolean field_18719;
    @Shadow private float field_18717;
    @Shadow private float field_18718;

    /**
     * Roll offset stored by the shake wrap and consumed at the end of the same setup call; zero
     * means no roll.
     */
    @Unique
    private float fantasy$roll;

    @Inject(method = "method_19321", at = @At("HEAD"))
    private void fantasy$resetRoll(CallbackInfo ci) {
        // Cleared at the start of every setup so a frame without shake never reuses the previous
        // frame's roll.
        this.fantasy$roll = 0f;
    }

    // The partial tick is the setup method's argument, captured here. The hook computes the offsets,
    // and the roll is stashed for {@link #fantasy$applyRoll}.
    @WrapOperation(
        method = "method_19321",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4184;method_19325(FF)V", ordinal = 1)
    )
    private void fantasy$shake(class_4184 camera, float yaw, float pitch, Operation<Void> original,
                               @Local(argsOnly = true) float partialTicks) {
        this.fantasy$shakeCamera(camera, yaw, pitch, original, partialTicks);
    }

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void fantasy$applyRoll(class_1922 level, class_1297 entity, boolean detachedCamera, boolean mirrored,
                                   float partialTicks, CallbackInfo ci) {
        this.fantasy$rollCamera(mirrored, entity);
    }

    // The detached camera's distance, before the game fits it to the blocks behind: the big-mount zoom and the
    // mod's own fit to the room around the rider (NeoForge's CalculateDetachedCameraDistanceEvent does the same).
    @ModifyArg(method = "method_19321", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4184;method_19318(F)F"))
    private float fantasy$distance(float distance) {
        return FantasyClient.cameraDistance((class_4184) (Object) this, distance);
    }

    @Unique
    private void fantasy$shakeCamera(class_4184 camera, float yaw, float pitch, Operation<Void> original,
                                     float partialTicks) {
        CameraShake.Offsets shake = FantasyClient.cameraOffsets(partialTicks);
        // With no shake the call goes through unchanged and the roll stays at the zero set at the
        // head.
        if (shake.isNone()) {
            original.call(camera, yaw, pitch);
            return;
        }
        // Only the second method_19325 call in method_19321 is wrapped (ordinal 1), so the first
        // call is left alone.
        original.call(camera, yaw + shake.yaw(), pitch + shake.pitch());
        this.fantasy$roll = shake.roll();
    }

    @Unique
    private void fantasy$rollCamera(boolean mirrored, class_1297 entity) {
        float roll = this.fantasy$roll;
        // A zero roll leaves the rotation vanilla just built untouched.
        if (roll == 0f) {
            return;
        }
        // A mirrored detached camera flips the roll; a first-person camera on a living entity for which
        // method_6113 holds keeps vanilla's rotation.
        if (this.field_18719) {
            if (mirrored) {
                roll = -roll;
            }
        } else if (entity instanceof class_1309 living && living.method_6113()) {
            return;
        }

        // Degrees to radians, pi over 180; for example 90 degrees gives 1.5707964.
        float deg2rad = 0.017453292F;
        // Rebuilds field_21518 with rotation about Y, then X, then Z, with the roll in the Z slot.
        // A roll of 10 degrees gives a Z angle of -0.17453292 radians.
        this.field_21518.rotationYXZ(
            3.1415927F - this.field_18718 * deg2rad,
            -this.field_18717 * deg2rad,
            -roll * deg2rad
        );
        // The three direction vectors are rederived from the rolled quaternion so they match it.
        // JOML's rotate with a destination writes into the instance field and leaves the shared
        // static vector as it was.
        field_52123.rotate(this.field_21518, this.field_18714);
        field_52124.rotate(this.field_21518, this.field_18715);
        field_52125.rotate(this.field_21518, this.field_18716);
    }
}

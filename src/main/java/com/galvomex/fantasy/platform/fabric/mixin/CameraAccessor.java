/*
 * Exposes the camera's yaw-and-pitch setter so the game-renderer mixin can add shake offsets to
 * the camera's angles.
 */
package com.galvomex.fantasy.platform.fabric.mixin;

import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the camera's {@code setRotation} method.
 */
@Mixin(class_4184.class)
public interface CameraAccessor {

    @Invoker("method_19325")
    void fantasy$setRotation(float yaw, float pitch);
}

package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.entity.DormantMount;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link DormantMount} stand in for a saved mount whose type this world
 * cannot load, before the entity type tries to create it from the saved tag.
 */
@Mixin(net.minecraft.class_1299.class)
public abstract class DormantMountMixin {

    /**
     * The full descriptor selects this one overload. HEAD and cancellable, so a replacement is
     * returned before the type builds the entity.
     */
    @Inject(method = "method_17848(Lnet/minecraft/class_11368;"
        + "Lnet/minecraft/class_1937;Lnet/minecraft/class_3730;)Ljava/util/Optional;",
        at = @At(value = "HEAD"), cancellable = true)
    private static void fantasy$keepUnknownMounts(net.minecraft.class_11368 input,
        net.minecraft.class_1937 level, net.minecraft.class_3730 reason,
        CallbackInfoReturnable<java.util.Optional<net.minecraft.class_1297>> cir) {
        // Only a tag-backed input carries a tag to read.
        if (!(input instanceof net.minecraft.class_11352)) {
            // Other input kinds fall through to normal creation.
            return;
        }
        // An empty result leaves the normal path untouched. A present one ends the call with that
        // entity.
        DormantMount.replace(((TagValueInputAccess) input).fantasy$tag(), level, reason)
            .ifPresent(entity -> cir.setReturnValue(java.util.Optional.of(entity)));
    }
}

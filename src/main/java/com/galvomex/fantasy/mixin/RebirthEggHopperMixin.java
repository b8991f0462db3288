package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.entity.KeptItems;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The sibling of {@link RebirthEggMixin}: a hopper leaves an item entity lying
 * when {@link KeptItems#refusedByHoppers} says so.
 */
@Mixin(net.minecraft.class_2614.class)
public abstract class RebirthEggHopperMixin {

    /**
     * The descriptor picks the overload taking an item entity. A false at HEAD means no pickup and
     * the entity stays; other items take the normal path.
     */
    @Inject(method = "method_11247(Lnet/minecraft/class_1263;Lnet/minecraft/class_1542;)Z",
        at = @At("HEAD"), cancellable = true)
    private static void fantasy$leaveOwnedEggs(net.minecraft.class_1263 container,
        net.minecraft.class_1542 item, CallbackInfoReturnable<Boolean> cir) {
        if (KeptItems.refusedByHoppers(item)) {
            cir.setReturnValue(false);
        }
    }
}

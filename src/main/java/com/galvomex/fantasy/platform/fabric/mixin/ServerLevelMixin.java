package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.platform.entity.MountParts;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When an entity lookup by id finds nothing, falls back to {@link MountParts#part} so the ids of
 * multipart mount parts resolve too.
 */
@Mixin(class_3218.class)
abstract class ServerLevelMixin {
    @Inject(method = "method_31424", at = @At("RETURN"), cancellable = true)
    private void fantasy$findMountPart(int id, CallbackInfoReturnable<class_1297> cir) {
        // The part fallback runs only on a miss, so an entity vanilla finds with that id always
        // wins. A null part leaves the null result.
        if (cir.getReturnValue() == null) {
            class_1297 part = MountParts.part((class_3218) (Object) this, id);
            if (part != null) {
                cir.setReturnValue(part);
            }
        }
    }
}

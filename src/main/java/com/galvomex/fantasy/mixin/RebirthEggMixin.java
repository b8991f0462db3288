package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.entity.KeptItems;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps kept items such as rebirth eggs safe each tick, and skips the rest of the
 * tick once the item entity has been removed. */
@Mixin(net.minecraft.class_1542.class)
public abstract class RebirthEggMixin {

    @Inject(method = "method_5773", at = @At(value = "HEAD"), cancellable = true)
    private void fantasy$keepRebirthEggsSafe(CallbackInfo ci) {
        var item = (net.minecraft.class_1542) (Object) this;
        // Runs before the rest of the tick, every tick.
        KeptItems.keepSafe(item);
        // If the entity is removed by now, the rest of its tick is skipped.
        if (item.method_31481()) {
            ci.cancel();
        }
    }
}

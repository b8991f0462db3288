package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.client.FantasyClient;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_11910;
import net.minecraft.class_312;
import net.minecraft.class_9928;

import org.joml.Vector2i;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Offers mouse presses and scrolls to the {@link FantasyClient} hook first: a press it handles is
 * cancelled, and a scroll it handles yields no scroll notches to vanilla.
 */
@Mixin(class_312.class)
abstract class MouseHandlerMixin {
    /**
     * Injected after the store to field_1792, so that write has already happened when the hook
     * cancels the rest of method_1601.
     */
    @Inject(method = "method_1601", at = @At(value = "FIELD", target = "Lnet/minecraft/class_312;field_1792:D", shift = At.Shift.AFTER), cancellable = true)
    private void fantasy$mousePress(long window, class_11910 button, int action, CallbackInfo ci) {
        if (FantasyClient.onMousePress(button.comp_4801(), action, button.comp_4797())) {
            ci.cancel();
        }
    }

    @WrapOperation(method = "method_1598", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9928;method_61971(DD)Lorg/joml/Vector2i;"))
    private Vector2i fantasy$seatScroll(class_9928 handler, double xDelta, double yDelta, Operation<Vector2i> original) {
        Vector2i result = original.call(handler, xDelta, yDelta);
        // Deltas yielding zero notches return without consulting the hook, so onScroll is only
        // offered scrolls vanilla would act on.
        if (result.x == 0 && result.y == 0) {
            return result;
        }
        // A scroll consumed by the hook is passed on as zero notches.
        return FantasyClient.onScroll(xDelta, yDelta) ? new Vector2i() : result;
    }
}

package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.client.gui.GuiCanvas;
import com.galvomex.fantasy.client.gui.WhistleSlot;
import com.galvomex.fantasy.registry.ModItems;

import net.minecraft.class_1799;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the mount-whistle overlay on a slot after vanilla has drawn the stack's decorations. The logic
 * lives in {@link WhistleSlot}; only the hook point is loader-specific.
 */
@Mixin(class_332.class)
abstract class GuiGraphicsMixin {
    /**
     * Injected at TAIL so the overlay is drawn on top of the count text and decorations vanilla
     * has already drawn.
     */
    @Inject(method = "method_51432(Lnet/minecraft/class_327;Lnet/minecraft/class_1799;IILjava/lang/String;)V", at = @At("TAIL"))
    private void fantasy$whistleSlot(class_327 font, class_1799 stack, int x, int y, String text, CallbackInfo ci) {
        // The empty-stack check comes first, so the item match and overlay run only for a real
        // whistle stack.
        if (!stack.method_7960() && stack.method_31574(ModItems.MOUNT_WHISTLE.get())) {
            WhistleSlot.render(new GuiCanvas((class_332) (Object) this), font, stack, x, y);
        }
    }
}

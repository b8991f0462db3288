/*
 * Marks the span of the inventory screen's static method_2486 for CrawlRender. It calls
 * beginPreview at the head and endPreview at each return, so rendering code can tell when it runs
 * inside that preview.
 */
package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.client.render.CrawlRender;

import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the inventory screen's entity preview with {@link CrawlRender#beginPreview()} and
 * {@link CrawlRender#endPreview()}.
 */
@Mixin(class_490.class)
abstract class InventoryScreenMixin {
    @Inject(method = "method_2486", at = @At("HEAD"))
    private static void fantasy$beginPreview(CallbackInfo ci) {
        CrawlRender.beginPreview();
    }

    @Inject(method = "method_2486", at = @At("RETURN"))
    private static void fantasy$endPreview(CallbackInfo ci) {
        // RETURN matches every return instruction, so each normal exit path closes the bracket
        // opened at the head.
        CrawlRender.endPreview();
    }
}

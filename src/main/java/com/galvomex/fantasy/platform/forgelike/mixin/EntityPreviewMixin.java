package com.galvomex.fantasy.platform.forgelike.mixin;

import com.galvomex.fantasy.client.render.CrawlRender;

import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the inventory entity preview so {@link CrawlRender} knows when it is rendering the
 * preview rather than the world.
 */
@Mixin(class_490.class)
public abstract class EntityPreviewMixin {

    /**
     * HEAD and RETURN bracket the preview call, so each beginPreview is paired with an endPreview
     * on a normal return. The method name is remapped to the runtime name.
     */
    @Inject(method = "method_2486", at = @At("HEAD"))
    private static void fantasy$beginPreview(CallbackInfo ci) {
        CrawlRender.beginPreview();
    }

    @Inject(method = "method_2486", at = @At("RETURN"))
    private static void fantasy$endPreview(CallbackInfo ci) {
        CrawlRender.endPreview();
    }
}

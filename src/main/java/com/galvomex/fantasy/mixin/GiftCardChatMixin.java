/*
 * Hooks the chat screen's render method at its tail, so the gift card is painted on every frame
 * after everything the screen draws, and the chat's own drawing stays unchanged.
 */
package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.client.gui.GiftCard;
import com.galvomex.fantasy.client.gui.GuiCanvas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the gift card over the chat screen, after the chat itself.
 */
@Mixin(net.minecraft.class_408.class)
public abstract class GiftCardChatMixin {

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void fantasy$giftCard(net.minecraft.class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // A fresh canvas wraps this frame's graphics on each call.
        GiftCard.renderOverChat(new GuiCanvas(graphics));
    }
}

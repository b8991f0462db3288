/*
 * Hooks the tail of the render method on both screen classes, reads the panel's left, top and
 * width through ContainerScreenAccess, and passes them with the mouse position to MountEffects.
 * The effects are therefore laid out relative to the panel, not to the whole screen.
 */
package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.client.gui.GuiCanvas;
import com.galvomex.fantasy.client.gui.MountEffects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the mount's effects on the inventory and creative inventory screens,
 * placed from the screen's panel bounds.
 */
@Mixin({net.minecraft.class_490.class, net.minecraft.class_481.class})
public abstract class MountEffectsInventoryMixin {

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void fantasy$mountEffects(net.minecraft.class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        draw(new GuiCanvas(graphics), mouseX, mouseY);
    }

    private void draw(GuiCanvas canvas, int mouseX, int mouseY) {
        var screen = (net.minecraft.class_437) (Object) this;
        // The cast depends on both target screens inheriting the class that ContainerScreenAccess
        // is mixed into. A screen outside that hierarchy would fail here with a
        // ClassCastException.
        ContainerScreenAccess panel = (ContainerScreenAccess) this;
        MountEffects.renderInventory(canvas, screen, panel.fantasy$leftPos(), panel.fantasy$topPos(), panel.fantasy$imageWidth(), mouseX, mouseY);
    }
}

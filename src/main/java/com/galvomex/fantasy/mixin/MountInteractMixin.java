package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.entity.FantasyBeast;
import com.galvomex.fantasy.entity.MountPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a mount refuse the item a player interacts with it holding; a click on
 * one of the mount's parts counts as a click on the mount.
 */
@Mixin(net.minecraft.class_1657.class)
public abstract class MountInteractMixin {

    /**
     * HEAD and cancellable, so a refused item never reaches the normal interaction.
     */
    @Inject(method = "method_7287", at = @At("HEAD"), cancellable = true)
    private void fantasy$keepStrangersOffOthersMounts(net.minecraft.class_1297 entity, net.minecraft.class_1268 hand,
        CallbackInfoReturnable<net.minecraft.class_1269> cir
    ) {
        refuse(entity, hand, cir);
    }

    private void refuse(
        net.minecraft.class_1297 entity,
        net.minecraft.class_1268 hand,
        CallbackInfoReturnable<net.minecraft.class_1269> cir
    ) {
        var player = (net.minecraft.class_1657) (Object) this;
        // A part resolves to its parent, so a click on any part is judged as a click on the mount
        // itself.
        net.minecraft.class_1297 clicked = entity instanceof MountPart part ? part.getParent() : entity;
        if (!(clicked instanceof FantasyBeast mount)
            || !mount.refusesHeldItem(player, player.method_5998(hand))) {
            // Non-mounts and accepted items fall through to the normal interaction.
            return;
        }
        // Setting a return value here cancels the rest of the interaction.
        cir.setReturnValue(net.minecraft.class_1269.field_5811);
    }
}

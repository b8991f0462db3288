/*
 * Gives players the same Combat.onHurt adjustment by replacing the amount argument at the head of
 * method_6074, before that method's own code reads it.
 */
package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.entity.Combat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * The players' half of the combat hook — see {@link CombatHurtMixin}.
 */
@Mixin(net.minecraft.class_1657.class)
public abstract class PlayerCombatHurtMixin {

    @ModifyVariable(method = "method_6074", at = @At(value = "HEAD"), argsOnly = true)
    private float fantasy$playerCombat(float amount, net.minecraft.class_3218 level,
        net.minecraft.class_1282 source, float original) {
        // The returned value becomes the amount the rest of the method uses. The level and
        // original parameters are only there to match the target's signature.
        return Combat.onHurt((net.minecraft.class_1657) (Object) this, source, amount);
    }
}

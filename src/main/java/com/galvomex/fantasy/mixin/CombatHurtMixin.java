package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.entity.Combat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * The combat hooks on living entities: marks adjust the damage taken in
 * {@code method_64397}, and {@link Combat#onHurt} adjusts the amount that
 * {@code method_6074} applies.
 */
@Mixin(net.minecraft.class_1309.class)
public abstract class CombatHurtMixin {

    /**
     * Replaces the amount at HEAD, so all of method_64397 sees the marked amount. The trailing
     * parameters are the target's own arguments; only the float changes.
     */
    @ModifyVariable(method = "method_64397", at = @At(value = "HEAD"), argsOnly = true)
    private float fantasy$marked(float amount, net.minecraft.class_3218 level,
        net.minecraft.class_1282 source, float original) {
        return Combat.marked((net.minecraft.class_1309) (Object) this, amount);
    }

    /**
     * Same at the head of method_6074. Here onHurt also sees the damage source.
     */
    @ModifyVariable(method = "method_6074", at = @At(value = "HEAD"), argsOnly = true)
    private float fantasy$combat(float amount, net.minecraft.class_3218 level,
        net.minecraft.class_1282 source, float original) {
        return Combat.onHurt((net.minecraft.class_1309) (Object) this, source, amount);
    }
}

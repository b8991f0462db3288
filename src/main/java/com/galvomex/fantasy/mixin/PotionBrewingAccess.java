package com.galvomex.fantasy.mixin;

import net.minecraft.class_1792;
import net.minecraft.class_1842;
import net.minecraft.class_1845;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the potion brewing mix registration so brewing recipes
 * (potion + ingredient -> potion) can be added.
 */
@Mixin(class_1845.class)
public interface PotionBrewingAccess {

    @Invoker("method_8074")
    static void fantasy$addMix(class_1842 from, class_1792 ingredient, class_1842 to) {
        // Mixin replaces this body at runtime, so reaching the throw means the invoker was never
        // applied.
        throw new AssertionError();
    }
}

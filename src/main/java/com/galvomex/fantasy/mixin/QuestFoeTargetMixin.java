package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.effect.DazzledEffect;
import com.galvomex.fantasy.effect.FearedEffect;
import com.galvomex.fantasy.entity.Taunts;
import com.galvomex.fantasy.quest.QuestEncounters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels setting a mob's target when the mob is dazzled or feared, when a taunt
 * forbids that target, or when a quest encounter keeps the mob to its own player.
 * Clearing the target is never cancelled.
 */
@Mixin(net.minecraft.class_1308.class)
public abstract class QuestFoeTargetMixin {
    @Inject(method = "method_5980", at = @At("HEAD"), cancellable = true)
    private void fantasy$questFoesKeepToTheirPlayer(net.minecraft.class_1309 target, CallbackInfo ci) {
        net.minecraft.class_1308 self = (net.minecraft.class_1308) (Object) this;
        // A null target is a clear and always goes through, so a refused mob can still drop its
        // target. The checks stop at the first refusal.
        if (target != null
            && (DazzledEffect.refusesTarget(self)
                || FearedEffect.refusesTarget(self)
                || Taunts.refusesTarget(self, target)
                || QuestEncounters.refusesTarget(self, target))) {
            // Cancelling at HEAD leaves the previous target in place.
            ci.cancel();
        }
    }
}

package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.entity.BeeCropGoal;
import com.galvomex.fantasy.registry.ModBlocks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * The bee's grow-crop goal treats a blossom berry bush like a sweet berry bush.
 *
 * <p>
 * The goal's tick stores the looked-at block state first; when it later asks
 * whether that state is a sweet berry bush and the state is the blossom bush, the
 * question is answered with the blossom bush instead.
 */
@Mixin(targets = "net/minecraft/class_4466$class_4474")
public abstract class BeeGrowCropMixin implements BeeCropGoal {

    /** The block state stored in the goal's tick — read back in {@link #fantasy$asked}. */
    @Unique
    private net.minecraft.class_2680 fantasy$looking;

    /**
     * Runs at the first local store in the tick (ordinal 0), so the looked-at state is recorded
     * before any block test below reads it.
     */
    @ModifyVariable(method = "method_6268", at = @At(value = "STORE"), ordinal = 0)
    private net.minecraft.class_2680 fantasy$notice(net.minecraft.class_2680 state) {
        this.fantasy$looking = state;
        return state;
    }

    @Unique
    private net.minecraft.class_2248 fantasy$asked(net.minecraft.class_2248 block) {
        // Only the sweet berry bush question is rewritten, and only while the recorded state is
        // the blossom bush; every other block passes through unchanged.
        return block == net.minecraft.class_2246.field_16999 && this.fantasy$looking.method_27852(ModBlocks.BLOSSOM_BERRY_BUSH.get())
            ? ModBlocks.BLOSSOM_BERRY_BUSH.get() : block;
    }

    @ModifyArg(method = "method_6268", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_2680;method_27852(Lnet/minecraft/class_2248;)Z"))
    private net.minecraft.class_2248 fantasy$blossomBushIsABerryBush(net.minecraft.class_2248 block) {
        // Applies to every such block test in the tick. Swapping the argument makes the state's
        // test answer true for the blossom bush.
        return fantasy$asked(block);
    }
}

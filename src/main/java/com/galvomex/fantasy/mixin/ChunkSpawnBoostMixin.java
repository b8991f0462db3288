package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.compat.ChunkSpawnPools;
import com.galvomex.fantasy.entity.ChunkSpawnBoost;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raised creature spawn chances: after the natural spawner's per-chunk pass
 * ({@code method_8661}) has run, the biome's creatures get their extra attempts.
 */
@Mixin(net.minecraft.class_1948.class)
public abstract class ChunkSpawnBoostMixin {

    /**
     * TAIL: the extra attempts run only after the per-chunk pass has finished, so they add to its
     * spawns rather than replacing them.
     */
    @Inject(method = "method_8661", at = @At("TAIL"))
    private static void fantasy$raisedChances(net.minecraft.class_5425 level,
        net.minecraft.class_6880<net.minecraft.class_1959> biome, net.minecraft.class_1923 chunkPos,
        net.minecraft.class_5819 random, CallbackInfo ci) {
        // Only where the level spawns mobs at all.
        if (ChunkSpawnPools.spawnsMobs(level)) {
            // Gets the same level, biome, chunk and random as that pass, plus the biome's creature
            // pool.
            ChunkSpawnBoost.afterChunkSpawns(
                level, biome, chunkPos, random, ChunkSpawnPools.creatures(biome));
        }
    }
}

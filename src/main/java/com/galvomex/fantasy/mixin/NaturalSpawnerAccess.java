package com.galvomex.fantasy.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calls the natural spawner's {@code method_8658}, which finds the top
 * non-colliding spawn position for an entity type in a column.
 */
@Mixin(net.minecraft.class_1948.class)
public interface NaturalSpawnerAccess {

    @Invoker("method_8658")
    static net.minecraft.class_2338 fantasy$topNonCollidingPos(
            net.minecraft.class_4538 level, net.minecraft.class_1299<?> type, int x, int z) {
        // Never runs, because Mixin supplies the call to method_8658. The body exists only because
        // a static interface method needs one.
        throw new AssertionError("mixin");
    }
}

/*
 * Exposes field_5978 of class_1297 as a static AtomicInteger through a Mixin accessor interface.
 */
package com.galvomex.fantasy.platform.fabric.mixin;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the static entity-id counter of {@link class_1297}.
 */
@Mixin(class_1297.class)
public interface EntityCounterAccessor {
    @Accessor("field_5978")
    static AtomicInteger fantasy$entityCounter() {
        // Mixin replaces this body, so the throw is reached only if the accessor was not applied.
        throw new AssertionError("Mixin accessor");
    }
}

/*
 * Keeps each source mapping from FabricClientPlatform.mirrors() in the shared static key map after
 * method_1426 finishes. Whenever method_1416 reports a key's down state, it passes that same flag
 * to every mirror whose key equals it.
 */
package com.galvomex.fantasy.platform.fabric.mixin;

import com.galvomex.fantasy.platform.fabric.FabricClientPlatform;

import java.util.Map;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_304.class)
abstract class KeyMappingMirrorMixin {
    /**
     * A put replaces whatever mapping held that key, so a source takes over its key.
     */
    @Shadow @Final private static Map<class_3675.class_306, class_304> field_1658;

    @Inject(method = "method_1426", at = @At("TAIL"))
    private static void fantasy$keepSourcesOnTheirKeys(CallbackInfo callback) {
        // This runs at the tail, so these puts come after method_1426's own changes to the map.
        FabricClientPlatform.mirrors().forEach((mirror, source) -> field_1658.put(FabricClientPlatform.key(source), source));
    }

    @Inject(method = "method_1416", at = @At("TAIL"))
    private static void fantasy$setMirrors(class_3675.class_306 key, boolean down, CallbackInfo callback) {
        FabricClientPlatform.mirrors().forEach((mirror, source) -> {
            // Several mirrors may share one key, and each of them gets the same down value.
            if (FabricClientPlatform.key(mirror).equals(key)) {
                mirror.method_23481(down);
            }
        });
    }
}

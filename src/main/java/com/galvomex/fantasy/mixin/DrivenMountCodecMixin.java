package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.entity.FantasyBeast;

import net.minecraft.class_1297;
import net.minecraft.class_2684;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7422;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * For a locally controlled beast, moves the base of its position codec to the
 * position the server's move packet describes, so later relative deltas decode
 * against the server's base.
 */
@Mixin(class_634.class)
public abstract class DrivenMountCodecMixin {
    /**
     * HEAD runs this before the handler's own body, so the base has already moved when the
     * packet's relative deltas are decoded.
     */
    @Inject(method = "method_11155", at = @At("HEAD"))
    private void fantasy$followTheServersBase(class_2684 packet, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        // The world must be non-null because the packet resolves its entity through it.
        if (client.method_18854() && client.field_1687 != null && packet.method_22826()) {
            class_1297 mounted = packet.method_11645(client.field_1687);
            if (mounted instanceof FantasyBeast beast && beast.method_5787()) {
                class_7422 codec = beast.method_43389();
                codec.method_43494(codec.method_43489(packet.method_36150(), packet.method_36151(), packet.method_36152()));
            }
        }
    }
}

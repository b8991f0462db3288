package com.galvomex.fantasy.mixin;

import com.galvomex.fantasy.client.render.MountedRider;

import net.minecraft.class_10042;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Stores a {@link MountedRider} on the render state, beside the other pose values. */
@Mixin(class_10042.class)
public abstract class RiderStateMixin implements MountedRider.Holder {

    /**
     * A unique field cannot clash with fields added by other mixins. Null means the state carries
     * no mounted pose.
     */
    @Unique
    private MountedRider fantasy$mountedRider;

    @Override
    public MountedRider fantasy$mountedRider() {
        return fantasy$mountedRider;
    }

    @Override
    public void fantasy$setMountedRider(MountedRider mountedRider) {
        this.fantasy$mountedRider = mountedRider;
    }
}

/*
 * A light block with no outline shape and a non-standard render type that drifts occasional
 * particles near its centre and removes itself once a scheduled tick reaches it. It keeps no state
 * of its own.
 */
package com.galvomex.fantasy.block;

import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2464;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

/**
 * An invisible, shapeless light that gives off faint particles and removes
 * itself when its scheduled tick runs.
 */
public class WispLightBlock extends class_2248 {

    public WispLightBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // An empty shape leaves the block with nothing to outline or aim at.
        return class_259.method_1073();
    }

    @Override
    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Override
    public void method_9496(class_2680 state, class_1937 level, class_2338 pos, class_5819 random) {
        // Only a roll of 0 on nextInt(6) continues, so about one display tick in six makes a
        // particle.
        if (random.method_43048(6) != 0) return;
        // Each axis lands at 0.3 plus up to 0.4, keeping puffs inside the block's middle, drifting
        // slowly upward.
        level.method_8406(class_2398.field_11207,
                pos.method_10263() + 0.3 + random.method_43058() * 0.4,
                pos.method_10264() + 0.3 + random.method_43058() * 0.4,
                pos.method_10260() + 0.3 + random.method_43058() * 0.4,
                0, 0.004, 0);
    }

    @Override
    protected void method_9588(class_2680 state, class_3218 level, class_2338 pos, class_5819 random) {
        // Any scheduled tick removes the block, so its lifetime is the delay that tick was
        // scheduled with.
        level.method_8650(pos, false);
    }
}

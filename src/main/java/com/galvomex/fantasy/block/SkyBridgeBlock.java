package com.galvomex.fantasy.block;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

/**
 * A temporary bridge block that removes itself when its scheduled tick runs.
 */
public class SkyBridgeBlock extends class_2248 {

    public SkyBridgeBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    protected void method_9588(class_2680 state, class_3218 level, class_2338 pos, class_5819 random) {
        // This is the only way the block removes itself, so whatever places it has to schedule the
        // tick.
        level.method_8650(pos, false);
    }
}

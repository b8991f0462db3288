/*
 * Defines a block that removes itself when its scheduled tick fires, so whatever places it must
 * also schedule that tick or the block stays.
 */
package com.galvomex.fantasy.block;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

/**
 * A temporary wall block that removes itself on its scheduled tick.
 */
public class FadingWallBlock extends class_2248 {

    public FadingWallBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    protected void method_9588(class_2680 state, class_3218 level, class_2338 pos, class_5819 random) {
        // Passing false removes the block without dropping any items.
        level.method_22352(pos, false);
    }
}

package com.galvomex.fantasy.effect;

import net.minecraft.class_1291;
import net.minecraft.class_4081;

/**
 * The thorns effect.
 *
 * <p>A beneficial timed effect with no behaviour of its own here.
 */
public class ThornsEffect extends class_1291 {
    private static final int COLOR = 0x6FA347;

    public ThornsEffect() {
        // Beneficial category; nothing ticks and no attributes change here.
        super(class_4081.field_18271, COLOR);
    }
}

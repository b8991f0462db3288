package com.galvomex.fantasy.effect;

import net.minecraft.class_1291;
import net.minecraft.class_4081;

/**
 * The marked effect.
 *
 * <p>A timed harmful effect with no behaviour of its own; nothing here ticks.
 */
public class MarkedEffect extends class_1291 {
    private static final int COLOR = 0xD94040;

    /**
     * Harmful category, and no tick or attribute hooks, so the effect only lasts and expires.
     */
    public MarkedEffect() {
        super(class_4081.field_18272, COLOR);
    }
}

package com.galvomex.fantasy.effect;

import net.minecraft.class_1291;
import net.minecraft.class_4081;

/**
 * The price of a second life.
 *
 * <p>The effect has no behaviour of its own; it only signals the state to
 * hooks and to the player.
 */
public class ResurrectionSicknessEffect extends class_1291 {
    private static final int COLOR = 0x8FE6FF;

    public ResurrectionSicknessEffect() {
        // No tick or attribute hooks here; the effect acts only through whatever checks for its
        // presence.
        super(class_4081.field_18272, COLOR);
    }
}

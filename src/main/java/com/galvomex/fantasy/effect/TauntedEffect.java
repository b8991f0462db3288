package com.galvomex.fantasy.effect;

import com.galvomex.fantasy.entity.Taunts;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_4081;

/**
 * The taunted effect.
 *
 * <p>Every tick on the server, {@link Taunts#hold} keeps the taunted mob held.
 */
public class TauntedEffect extends ServerTickingEffect {
    private static final int COLOR = 0xC0392B;

    public TauntedEffect() {
        super(class_4081.field_18272, COLOR);
    }

    @Override
    protected void serverTick(class_1309 entity, int amplifier) {
        // Only mobs can be held; a taunted player or other living entity gets nothing from this
        // tick.
        if (entity instanceof class_1308 mob) {
            Taunts.hold(mob);
        }
    }
}

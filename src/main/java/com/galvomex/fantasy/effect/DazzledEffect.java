package com.galvomex.fantasy.effect;

import com.galvomex.fantasy.compat.QuestMobs;
import com.galvomex.fantasy.registry.ModEffects;

import net.minecraft.class_1291;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_4081;

/**
 * The dazzled effect.
 *
 * <p>While the effect lasts the dazzled mob cannot fix on a target: it drops
 * anything it is chasing every tick and won't pick up a new one (see
 * {@link #refusesTarget}).
 */
public class DazzledEffect extends class_1291 {
    private static final int COLOR = 0xC8F5DC;

    public DazzledEffect() {
        super(class_4081.field_18272, COLOR);
    }

    /**
     * Returning true runs method_5572 on every tick whatever the duration, so the dazzled mob
     * loses its target each tick.
     */
    @Override
    public boolean method_5552(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean method_5572(class_3218 level, class_1309 entity, int amplifier) {
        lookAway(entity);
        return true;
    }

    /**
     * Only mobs hold attack targets; any other living host is left untouched.
     */
    private static void lookAway(class_1309 entity) {
        if (entity instanceof class_1308 mob) {
            if (mob.method_5968() != null) {
                mob.method_5980(null);
            }
            // Also hands the mob to QuestMobs with a filter that accepts every target, so none is
            // spared.
            QuestMobs.dropAttackTarget(mob, target -> true);
        }
    }

    /** Should this mob refuse to take an attack target? */
    public static boolean refusesTarget(class_1308 mob) {
        return ModEffects.isDazzled(mob);
    }
}

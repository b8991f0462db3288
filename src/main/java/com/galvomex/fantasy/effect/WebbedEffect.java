package com.galvomex.fantasy.effect;

import com.galvomex.fantasy.Fantasy;
import com.galvomex.fantasy.entity.PlayerHarm;
import com.galvomex.fantasy.entity.WebWrap;
import com.galvomex.fantasy.registry.ModEffects;

import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_4081;
import net.minecraft.class_5134;

/**
 * The webbed effect.
 *
 * <p>The victim is bound: its movement, flight and jumping are taken away by
 * attribute modifiers, and {@link #holdJump} holds its motion so gravity drives
 * it to the floor. The victim is wrapped when the effect lands and again once a
 * second while it lasts.
 */
public class WebbedEffect extends class_1291 {
    private static final int COLOR = 0xE8E8E8;

    /** How often a lingering bind re-wraps the victim (one second). */
    private static final int WRAP_CHECK_TICKS = 20;

    /** Multiplier that removes all of the attribute's value. */
    private static final double NONE_LEFT = -1.0;

    public WebbedEffect() {
        super(class_4081.field_18272, COLOR);
        // With -1.0 on the total each attribute is multiplied by zero while the effect lasts; the
        // modifiers go when it ends.
        method_5566(class_5134.field_23719, Fantasy.id("webbed_movement_speed"), NONE_LEFT,
                class_1322.class_1323.field_6331);
        method_5566(class_5134.field_23720, Fantasy.id("webbed_flying_speed"), NONE_LEFT,
                class_1322.class_1323.field_6331);
        method_5566(class_5134.field_23728, Fantasy.id("webbed_jump_strength"), NONE_LEFT,
                class_1322.class_1323.field_6331);
    }

    /** Wraps the victim as soon as the effect lands. */
    @Override
    public void method_52520(class_1309 entity, int amplifier) {
        // The base behaviour runs first, then the wrap.
        super.method_52520(entity, amplifier);
        WebWrap.wrap(entity);
    }

    /** Re-wrap once a second until the effect lapses. */
    @Override
    public boolean method_5552(int duration, int amplifier) {
        // Duration counts the ticks left, so the re-wrap lands when 200, 180, 160 … remain; a bind
        // of 30 ticks re-wraps only once, at 20.
        return duration % WRAP_CHECK_TICKS == 0;
    }

    @Override
    public boolean method_5572(class_3218 level, class_1309 entity, int amplifier) {
        WebWrap.wrap(entity);
        return true;
    }

    /** May this source catch the victim in a web? Only a living victim it may harm. */
    public static boolean mayCatch(class_1309 victim, class_1297 source, boolean pvp) {
        // A dead victim is never caught, whatever PlayerHarm allows.
        return victim.method_5805() && PlayerHarm.mayHarm(source, victim, pvp);
    }

    /** Holds a webbed entity in place: no horizontal motion and no upward motion. */
    public static void holdJump(class_1309 entity) {
        if (ModEffects.isWebbed(entity)) {
            class_243 motion = entity.method_18798();
            // Horizontal motion is zeroed and vertical capped at zero: (0.3, 0.42, -0.1) becomes
            // (0, 0, 0), while (0.3, -0.5, 0) becomes (0, -0.5, 0), so gravity keeps pulling.
            entity.method_18800(0.0, Math.min(0.0, motion.field_1351), 0.0);
        }
    }
}

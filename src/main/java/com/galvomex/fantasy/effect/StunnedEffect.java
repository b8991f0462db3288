package com.galvomex.fantasy.effect;

import com.galvomex.fantasy.Fantasy;

import net.minecraft.class_1291;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1548;
import net.minecraft.class_3218;
import net.minecraft.class_4081;
import net.minecraft.class_5134;

/**
 * The stunned effect.
 *
 * <p>While it lasts the host cannot walk, fly or jump: the attribute modifiers
 * take away all of those speeds. Every tick a stunned mob also stops its
 * navigation and any item use, and a creeper drops its target and stops
 * swelling.
 */
public class StunnedEffect extends class_1291 {
    private static final int COLOR = 0xE8C547;

    public StunnedEffect() {
        super(class_4081.field_18272, COLOR);
        // Each -1.0 on the total multiplies the attribute by zero, so walking, flying and jumping
        // speed all drop to nothing while stunned.
        method_5566(class_5134.field_23719, Fantasy.id("stunned_movement"), -1.0,
                class_1322.class_1323.field_6331);
        method_5566(class_5134.field_23720, Fantasy.id("stunned_flying"), -1.0,
                class_1322.class_1323.field_6331);
        method_5566(class_5134.field_23728, Fantasy.id("stunned_jump"), -1.0,
                class_1322.class_1323.field_6331);
    }

    @Override
    public boolean method_5552(int duration, int amplifier) {
        return true;
    }

    @Override
    public boolean method_5572(class_3218 level, class_1309 entity, int amplifier) {
        daze(entity);
        return true;
    }

    private static void daze(class_1309 entity) {
        if (entity instanceof class_1308 mob) {
            // Stopping navigation each tick cancels any path an AI goal set since the last tick.
            mob.method_5942().method_6340();
            // A stunned mob stops using items, and a creeper gives up its
            // target and its swell.
            if (mob.method_6115()) {
                mob.method_6021();
            }
            // Only a creeper holding a target is reset; one without a target keeps its current
            // swell.
            if (mob instanceof class_1548 creeper && creeper.method_5968() != null) {
                creeper.method_5980(null);
                // -1 runs the fuse backwards, so a creeper mid-swell shrinks back instead of
                // exploding.
                creeper.method_7005(-1);
            }
        }
    }
}

package com.galvomex.fantasy.entity;

import com.galvomex.fantasy.compat.Effects;
import com.galvomex.fantasy.compat.Levels;
import com.galvomex.fantasy.core.port.EffectKind;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3486;

/**
 * Sets a rider down after it leaves its mount: runs the collision of a fall to the bottom of the
 * world and, if that lands on ground or in water, moves the rider there. With no landing, above
 * lava, or already at the bottom of the world, the rider gets slow falling instead.
 */
public final class SafeLanding {

    private static final int SLOW_FALL_TICKS = 20 * 60;

    private SafeLanding() {}

    public static void setDown(class_1309 rider) {
        class_1937 level = rider.method_73183();
        class_238 box = rider.method_5829();
        // drop is the rider's height above the world's minimum Y. At or below that there is
        // nothing to fall onto, so slow falling is the only help.
        double drop = rider.method_23318() - Levels.minY(level);
        if (drop <= 0) {
            rider.method_6092(Effects.instance(EffectKind.SLOW_FALLING, SLOW_FALL_TICKS, 0));
            return;
        }

        // This moves the rider's box straight down by the full drop. The result's y is how far it
        // got: with drop 70 and ground 12 below, it is -12.
        class_243 fall =
                class_1297.method_20736(rider, new class_243(0, -drop, 0), box, level, List.of());
        double landing = rider.method_23318() + fall.field_1351;
        // Water on the way down stops the fall at its surface; lava means there is no safe landing.
        int top = (int) Math.floor(rider.method_23318());
        // Checks each block from the rider's own block down to the landing block, inclusive. The
        // first lava or water found decides.
        for (int y = top; y >= (int) Math.floor(landing); y--) {
            class_2338 at = class_2338.method_49637(rider.method_23317(), y, rider.method_23321());
            if (level.method_8316(at).method_15767(class_3486.field_15518)) { landing = Double.NaN; break; }
            // In water the landing is the block's y plus the fluid height there, but never above
            // where the rider already is.
            if (level.method_8316(at).method_15767(class_3486.field_15517)) { landing = Math.min(rider.method_23318(), y + level.method_8316(at).method_15763(level, at)); break; }
        }
        // A fall within 0.001 of the full drop met nothing solid, so there is no ground to set the
        // rider on.
        if (Double.isNaN(landing) || fall.field_1351 <= -drop + 1.0E-3) {
            rider.method_6092(Effects.instance(EffectKind.SLOW_FALLING, SLOW_FALL_TICKS, 0));
            return;
        }
        // The rider is moved only when the landing is measurably lower. The landing is never above
        // the rider, so a landing at its feet leaves it in place.
        if (landing < rider.method_23318() - 1.0E-3) rider.method_5814(rider.method_23317(), landing, rider.method_23321());
        rider.method_38785();
    }
}

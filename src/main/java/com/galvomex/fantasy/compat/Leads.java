package com.galvomex.fantasy.compat;

import java.util.List;

import net.minecraft.class_1308;
import net.minecraft.class_1657;

/** Leash holding. */
public final class Leads {
    private Leads() {}

    /** Mobs currently leashed to the player within a radius. */
    public static List<class_1308> ledBy(class_1657 player, double radius) {
        // Only mobs whose leash holder is this player instance count. Mobs in range leashed to
        // anything else are skipped.
        return player.method_73183().method_8390(class_1308.class, player.method_5829().method_1014(radius),
                mob -> mob.method_60953() && mob.method_60952() == player);
    }

    /** Drop the mob's leash. */
    public static void release(class_1308 mob) {
        mob.method_5932();
    }

    /** Detach the mob's leash. */
    public static void untie(class_1308 mob) {
        mob.method_65894();
    }
}

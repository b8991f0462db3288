package com.galvomex.fantasy.compat;

import java.util.Optional;

import net.minecraft.class_1308;
import net.minecraft.class_2338;

/** Mobs' usual-ground anchors. */
public final class MobHomes {
    private MobHomes() {}

    /** Tie a mob to a centre point with a wander radius. */
    public static void set(class_1308 mob, class_2338 centre, int radius) {
        mob.method_18408(centre, radius);
    }

    /** Remove any roaming restraint, letting it range freely again. */
    public static void clear(class_1308 mob) {
        mob.method_35055();
    }

    public static Optional<class_2338> centre(class_1308 mob) {
        // centre() is empty in exactly the case where radius() returns -1.
        return mob.method_18410() ? Optional.of(mob.method_18412()) : Optional.empty();
    }

    /** The roaming radius, or -1 when the mob roams freely. */
    public static int radius(class_1308 mob) {
        // Check for -1 before using this as a distance.
        return mob.method_18410() ? mob.method_18413() : -1;
    }
}

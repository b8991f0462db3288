package com.galvomex.fantasy.compat;

import net.minecraft.class_1297;
import net.minecraft.class_243;

/**
 * Seating helpers for riders.
 */
public final class Riders {

    private Riders() {
    }

    /** Where the passenger sits relative to the vehicle, as the passenger reports it. */
    public static class_243 sitOffset(class_1297 passenger, class_1297 vehicle) {
        // The offset is asked of the passenger, so the passenger's type decides it.
        return passenger.method_55668(vehicle);
    }
}

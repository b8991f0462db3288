/*
 * Gives mounts one fixed vanilla sound, read out of the entry that holds it.
 */
package com.galvomex.fantasy.entity;

import net.minecraft.class_3414;
import net.minecraft.class_3417;

/** Vanilla sounds used by mounts. */
final class Sounds {

    private Sounds() {}

    static class_3414 saddle() {
        return class_3417.field_14704.comp_349();
    }
}

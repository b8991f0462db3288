package com.galvomex.fantasy.compat;

import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_9282;
import net.minecraft.class_9334;

/** Leather dye from the dyed-colour component. */
public final class Dyes {
    private Dyes() {}

    /** The item's dye colour as {@code RRGGBB}, or empty when it isn't dyed. */
    public static Optional<Integer> color(class_1799 stack) {
        class_9282 dyed = stack.method_58694(class_9334.field_49644);
        // The mask keeps only the RGB bytes, so e.g. a stored 0xFF3366CC comes back as 0x3366CC.
        return dyed == null ? Optional.empty() : Optional.of(dyed.comp_2384() & 0xffffff);
    }

    /**
     * True exactly when color() finds the dyed-colour component.
     */
    public static boolean isDyed(class_1799 stack) {
        return color(stack).isPresent();
    }

    public static void set(class_1799 stack, int rgb) {
        stack.method_57379(class_9334.field_49644, new class_9282(rgb));
    }

    public static void clear(class_1799 stack) {
        stack.method_57381(class_9334.field_49644);
    }
}

package com.galvomex.fantasy.lure;

import com.galvomex.fantasy.platform.RegistryEntry;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1842;
import net.minecraft.class_1844;
import net.minecraft.class_9334;

/**
 * Helpers for the potion bottles used by lures.
 */
public final class LurePotions {
    private LurePotions() {}

    /** True when this bottle is potion-typed AND carries {@code potion}. */
    public static boolean is(class_1799 stack, RegistryEntry<class_1842, class_1842> potion) {
        // The item is checked first, so another item with the same potion contents does not count.
        if (!stack.method_31574(class_1802.field_8574)) return false;
        class_1844 contents = stack.method_58694(class_9334.field_49651);
        // A stack without potion contents is not a match.
        return contents != null && contents.method_57401(potion.holder());
    }

    public static class_1799 bottle(RegistryEntry<class_1842, class_1842> potion) {
        // Builds the same item that is() checks for, so a bottle of a potion always passes is()
        // for that potion.
        return class_1844.method_57400(class_1802.field_8574, potion.holder());
    }
}

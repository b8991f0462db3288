package com.galvomex.fantasy.lure;

import com.galvomex.fantasy.registry.ModPotions;

import net.minecraft.class_1802;
import net.minecraft.class_1845;
import net.minecraft.class_1847;

/**
 * The brewing mixes that lead to the pheromone potion.
 */
public final class LureBrewing {
    private LureBrewing() {}

    /** Intentionally empty; the mixes are added through {@link #addMixes}. */
    public static void registerMixes() {}

    /**
     * Each mix feeds the next, so the pheromone potion is reached only through sweet musk and then
     * glowing musk, three brews from the first base potion.
     */
    public static void addMixes(class_1845.class_9665 builder) {
        builder.method_59705(class_1847.field_8999, class_1802.field_20414, ModPotions.SWEET_MUSK.holder());
        builder.method_59705(ModPotions.SWEET_MUSK.holder(), class_1802.field_28410, ModPotions.GLOWING_MUSK.holder());
        builder.method_59705(ModPotions.GLOWING_MUSK.holder(), class_1802.field_27063, ModPotions.PHEROMONE.holder());
    }
}

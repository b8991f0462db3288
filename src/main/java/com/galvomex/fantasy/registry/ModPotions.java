/*
 * Registers three potions through registerSimple when the class loads; bootstrap forces that load.
 */
package com.galvomex.fantasy.registry;

import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.platform.Services;

import net.minecraft.class_1842;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Potions without effects of their own. */
public final class ModPotions {

    private ModPotions() {
    }

    public static final RegistryEntry<class_1842, class_1842> SWEET_MUSK = register("sweet_musk");
    public static final RegistryEntry<class_1842, class_1842> GLOWING_MUSK = register("glowing_musk");
    public static final RegistryEntry<class_1842, class_1842> PHEROMONE = register("pheromone");

    /**
     * Registers under the plain name but constructs the potion with a "fantasy_"-prefixed name, so
     * "pheromone" yields a potion named "fantasy_pheromone". The constructor runs inside a
     * supplier, only when the platform calls it.
     */
    private static RegistryEntry<class_1842, class_1842> register(String name) {
        return Services.PLATFORM.registerSimple(class_7923.field_41179, class_7924.field_41215, name,
            () -> new class_1842("fantasy_" + name));
    }

    public static void bootstrap() {
        // Loading the class registers the potions.
    }
}

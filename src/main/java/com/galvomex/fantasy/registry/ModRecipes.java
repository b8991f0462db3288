/*
 * Registers the scent lure's recipe serialiser through registerSimple when the class loads;
 * bootstrap forces that load.
 */
package com.galvomex.fantasy.registry;

import com.galvomex.fantasy.lure.ScentLureRecipe;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.platform.Services;

import net.minecraft.class_1865;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Recipe serialisers. */
public final class ModRecipes {

    private ModRecipes() {
    }

    /**
     * ScentLureRecipe::serializer is passed as the supplier, so the serialiser is obtained only
     * when the platform calls it.
     */
    public static final RegistryEntry<class_1865<?>, class_1865<ScentLureRecipe>> SCENT_LURE =
        Services.PLATFORM.registerSimple(class_7923.field_41189, class_7924.field_41216,
            "scent_lure", ScentLureRecipe::serializer);

    public static void bootstrap() {
        // Loading the class registers the serialisers.
    }
}

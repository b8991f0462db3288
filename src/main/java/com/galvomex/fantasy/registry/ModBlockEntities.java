package com.galvomex.fantasy.registry;

import com.galvomex.fantasy.block.ScentLureBlockEntity;
import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.platform.Services;

import net.minecraft.class_2591;

/**
 * Mod block entities, registered through the platform seam like blocks and items.
 */
public final class ModBlockEntities {
    private ModBlockEntities() {}

    /**
     * Reads ModBlocks.SCENT_LURE, so ModBlocks is initialized and its blocks registered before
     * this entry.
     */
    public static final RegistryEntry<class_2591<?>, class_2591<ScentLureBlockEntity>> SCENT_LURE =
            Services.PLATFORM.registerBlockEntityType("scent_lure", ScentLureBlockEntity::new, ModBlocks.SCENT_LURE);

    /**
     * Empty; calling it loads the class, which runs the registration above.
     */
    public static void bootstrap() {}
}

package com.galvomex.fantasy;

import com.galvomex.fantasy.compat.Lookup;
import com.galvomex.fantasy.config.FantasyConfigs;
import com.galvomex.fantasy.core.wild.WildKit;
import com.galvomex.fantasy.network.MountNetwork;
import com.galvomex.fantasy.registry.ModBlockEntities;
import com.galvomex.fantasy.registry.ModBlocks;
import com.galvomex.fantasy.registry.ModEffects;
import com.galvomex.fantasy.registry.ModEntities;
import com.galvomex.fantasy.registry.ModItems;
import com.galvomex.fantasy.registry.ModMenus;
import com.galvomex.fantasy.registry.ModParticles;
import com.galvomex.fantasy.registry.ModPotions;
import com.galvomex.fantasy.registry.ModRecipes;
import com.galvomex.fantasy.registry.ModSounds;
import com.mojang.logging.LogUtils;

import net.minecraft.class_2960;

import org.slf4j.Logger;

/**
 * Shared lifecycle for Fantasy Mounts: the well-known constants, the mod identifier factory, and the
 * {@link #init bootstrap order}.
 */
public final class Fantasy {

    /** Namespace for every identifier this mod creates. */
    public static final String MOD_ID = "fantasy";

    /** The mod id the loaders know the mod by; deliberately distinct from {@link #MOD_ID}. */
    public static final String LOADER_MOD_ID = "fantasymounts";

    public static final Logger LOGGER = LogUtils.getLogger();

    private Fantasy() {}

    /**
     * Bootstraps the mod: configuration, then every registry, then networking, in this order. Wild debug
     * logging is installed when the {@code fantasy.wild.debug} system property is set.
     */
    public static void init() {
        // The documented order is configuration first, then registries, then networking last; keep
        // that order when adding a bootstrap call.
        FantasyConfigs.bootstrap();
        ModSounds.bootstrap();
        ModEffects.bootstrap();
        ModParticles.bootstrap();
        ModBlocks.bootstrap();
        ModBlockEntities.bootstrap();
        ModPotions.bootstrap();
        ModRecipes.bootstrap();
        ModEntities.bootstrap();
        ModItems.bootstrap();
        ModMenus.bootstrap();
        MountNetwork.bootstrap();
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
        // property or any other value leaves debug logging off.
        if (Boolean.getBoolean("fantasy.wild.debug")) logWildDebug();
    }

    /** Routes {@code WildKit}'s debug lines to the mod logger. */
    public static void logWildDebug() {
        // This replaces any sink WildKit.debug already held, so calling it twice routes to the
        // same place.
        WildKit.debug = message -> LOGGER.info("[wild] {}", message);
    }

    /**
     * Namespaces the path under MOD_ID, never LOADER_MOD_ID: id("x") yields namespace "fantasy",
     * path "x".
     */
    public static class_2960 id(String path) {
        return Lookup.identifier(MOD_ID, path);
    }

    /** Whether {@code name} resolves on the mod's class loader, without initializing the class. */
    public static boolean hasClass(String name) {
        try {
            // Passing false skips static initializers, so probing an optional class runs none of
            // its code; linkage errors other than ClassNotFoundException still propagate.
            Class.forName(name, false, Fantasy.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}

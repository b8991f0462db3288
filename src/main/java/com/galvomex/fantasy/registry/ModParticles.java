/*
 * Registers two particle types by name through Services.PLATFORM when the class loads; bootstrap
 * exists only to force that load.
 */
package com.galvomex.fantasy.registry;

import com.galvomex.fantasy.platform.RegistryEntry;
import com.galvomex.fantasy.platform.Services;

import net.minecraft.class_2396;
import net.minecraft.class_2400;

/** Particle types. */
public final class ModParticles {

    private ModParticles() {
    }

    /**
     * Each entry is created from its id path alone, with no factory or options passed here.
     */
    public static final RegistryEntry<class_2396<?>, class_2400> TORNADO_FLAME =
        Services.PLATFORM.registerParticle("tornado_flame");

    public static final RegistryEntry<class_2396<?>, class_2400> RIBBON_MOTE =
        Services.PLATFORM.registerParticle("ribbon_mote");

    public static void bootstrap() {
        // Loading the class registers the particle types.
    }
}

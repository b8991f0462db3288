/*
 * Builds two tables keyed by horse coat color, one of rain particle types and one of glimmer
 * particle types, each with seven entries. Each entry is the registry object that
 * Registry.addParticleEntry returns for a name and a supplier, so the particle type is created by
 * its supplier rather than when the map is filled. Lookups go through the coat color key, not the
 * registry name. The construct-event handler is empty.
 */
package com.galvomex.fantasy.particle;

import com.galvomex.fantasy.Registry;
import com.galvomex.fantasy.core.draw.Color;
import com.google.common.collect.Maps;

import java.util.Map;

import net.minecraft.entity.passive.horse.CoatColors;
import net.minecraft.util.Util;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLConstructModEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class Particles
{
    /**
     * All rain entries use 0.03 as the low bound and 0.3 as the high bound. Six colors share one
     * Color whose last component is 1; only CREAMY gets a different Color, whose last component is
     * 0.3.
     */
    public static final Map<CoatColors, RegistryObject<RainParticleType>> UNICORN_RAIN = Util.func_200696_a(Maps.newEnumMap(CoatColors.class), (textures) -> {

        textures.put(CoatColors.WHITE, Registry.addParticleEntry("unicorn_rain_white",
            () -> new RainParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f), 0.03f, 0.3f)));

        // CREAMY is registered under a name ending in "blue" rather than "creamy", so a search by
        // registry name will not match the key.
        textures.put(CoatColors.CREAMY, Registry.addParticleEntry("unicorn_rain_blue",
            () -> new RainParticleType(true, new Color(0.2f, 0.3f, 0.7f, 0.3f), 0.03f, 0.3f)));

        textures.put(CoatColors.CHESTNUT, Registry.addParticleEntry("unicorn_rain_chestnut",
            () -> new RainParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f), 0.03f, 0.3f)));

        textures.put(CoatColors.BROWN, Registry.addParticleEntry("unicorn_rain_brown",
            () -> new RainParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f), 0.03f, 0.3f)));

        textures.put(CoatColors.BLACK, Registry.addParticleEntry("unicorn_rain_black",
            () -> new RainParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f), 0.03f, 0.3f)));

        textures.put(CoatColors.GRAY, Registry.addParticleEntry("unicorn_rain_gray",
            () -> new RainParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f), 0.03f, 0.3f)));

        textures.put(CoatColors.DARKBROWN, Registry.addParticleEntry("unicorn_rain_darkbrown",
            () -> new RainParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f), 0.03f, 0.3f)));
    });

    /**
     * Every glimmer entry uses the two-argument constructor, so its brightness stays null. As with
     * rain, only CREAMY has its own Color, and that Color differs from the rain one.
     */
    public static final Map<CoatColors, RegistryObject<GlimmerParticleType>> UNICORN_GLIMMER = Util.func_200696_a(Maps.newEnumMap(CoatColors.class), (textures) -> {

        textures.put(CoatColors.WHITE, Registry.addParticleEntry("unicorn_glimmer_white",
            () -> new GlimmerParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f))));

        textures.put(CoatColors.CREAMY, Registry.addParticleEntry("unicorn_glimmer_blue",
            () -> new GlimmerParticleType(true, new Color(0.4f, 0.5f, 0.9f, 0.3f))));

        textures.put(CoatColors.CHESTNUT, Registry.addParticleEntry("unicorn_glimmer_chestnut",
            () -> new GlimmerParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f))));

        textures.put(CoatColors.BROWN, Registry.addParticleEntry("unicorn_glimmer_brown",
            () -> new GlimmerParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f))));

        textures.put(CoatColors.BLACK, Registry.addParticleEntry("unicorn_glimmer_black",
            () -> new GlimmerParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f))));

        textures.put(CoatColors.GRAY, Registry.addParticleEntry("unicorn_glimmer_gray",
            () -> new GlimmerParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f))));

        textures.put(CoatColors.DARKBROWN, Registry.addParticleEntry("unicorn_glimmer_darkbrown",
            () -> new GlimmerParticleType(true, new Color(0.7f, 0.6f, 0.25f, 1f))));
    });

    /**
     * Empty, so nothing runs when the mod is constructed.
     */
    @SubscribeEvent
    public static void onConstructModEvent(FMLConstructModEvent event) {
    }
}

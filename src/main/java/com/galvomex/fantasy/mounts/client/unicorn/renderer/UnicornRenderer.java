/*
 * Client-side renderer for UnicornEntity. It builds on HorseRenderer using a UnicornModel, a
 * UnicornRendererConfig and a static coat-to-texture table. It also overrides the block light
 * level so that it is fixed. A nested factory creates a renderer for each render manager.
 */
package com.galvomex.fantasy.mounts.client.unicorn.renderer;

import com.galvomex.fantasy.mounts.client.renderer.HorseRenderer;
import com.galvomex.fantasy.mounts.client.unicorn.renderer.config.UnicornRendererConfig;
import com.galvomex.fantasy.mounts.unicorn.entity.UnicornEntity;
import com.galvomex.fantasy.mounts.unicorn.entity.model.UnicornModel;
import com.google.common.collect.Maps;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.model.HorseModel;
import net.minecraft.entity.passive.horse.CoatColors;
import net.minecraft.entity.passive.horse.HorseEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Util;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.client.registry.IRenderFactory;

@OnlyIn(Dist.CLIENT)
public class UnicornRenderer extends HorseRenderer<UnicornRendererConfig> {

    /**
     * Built once for the class by filling a fresh EnumMap in the lambda, so every UnicornRenderer
     * shares the same table.
     */
    private static final Map<CoatColors, ResourceLocation> coatTextures = Util.func_200696_a(Maps.newEnumMap(CoatColors.class), (coatMap) -> {
        coatMap.put(CoatColors.WHITE, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
        // CREAMY is the only listed color that uses the blue texture. The other six listed colors
        // all map to the white texture.
        coatMap.put(CoatColors.CREAMY, new ResourceLocation("fantasy" , "textures/entity/" + UnicornEntity.ID + "/unicorn_blue.png"));
        coatMap.put(CoatColors.CHESTNUT, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
        coatMap.put(CoatColors.BROWN, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
        coatMap.put(CoatColors.BLACK, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
        coatMap.put(CoatColors.GRAY, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
        coatMap.put(CoatColors.DARKBROWN, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
    });

    /**
     * Convenience path that uses a UnicornModel built with 0.0F and a new default config, so the
     * scale is 1.1F unless the config changes it.
     */
    public UnicornRenderer(EntityRendererManager renderManagerIn) {
        this(renderManagerIn, new UnicornModel(0.0F), new UnicornRendererConfig());
    }

    public UnicornRenderer(EntityRendererManager renderManagerIn, HorseModel horseModel, UnicornRendererConfig rendererConfig) {
        super(renderManagerIn, horseModel, rendererConfig);
    }

    // Fixed block light level so the unicorn always appears lit
    @Override
    protected int func_225624_a_(HorseEntity entityIn, BlockPos pos) {
        // The entity and position are ignored. Block light stays at 5 on the 0 to 15 scale
        // wherever the unicorn stands.
        return 5;
    }

    @Override
    public Map<CoatColors, ResourceLocation> getCoatTextures() {
        return coatTextures;
    }

    /**
     * Builds a renderer through the one-argument constructor. Each call creates a new renderer
     * with its own new config.
     */
    public static class RenderFactory implements IRenderFactory<UnicornEntity> {

        @Override
        public EntityRenderer<? super UnicornEntity> createRenderFor(EntityRendererManager manager) {
            return new UnicornRenderer(manager);
        }

    }

}

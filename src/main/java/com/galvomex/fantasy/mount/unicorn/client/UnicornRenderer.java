/*
 * Client-side renderer for unicorn entities, built on the shared HorseRenderer. The short
 * constructor supplies a UnicornModel and a fresh UnicornRendererConfig. A static table maps each
 * horse coat color to a unicorn skin, and a fixed light value replaces the per-position one.
 * RenderFactory lets Forge build a renderer from the entity renderer manager.
 */
package com.galvomex.fantasy.mount.unicorn.client;

import com.galvomex.fantasy.mount.renderer.client.HorseRenderer;
import com.galvomex.fantasy.mount.unicorn.client.config.UnicornRendererConfig;
import com.galvomex.fantasy.mount.unicorn.client.model.UnicornModel;
import com.galvomex.fantasy.mount.unicorn.entity.UnicornEntity;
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
     * Built once when the class loads: Util.func_200696_a runs the lambda on the new EnumMap and
     * returns the filled map. All seven coat colors have an entry. Every color points at
     * unicorn_white.png except CREAMY, which uses unicorn_blue.png.
     */
    private static final Map<CoatColors, ResourceLocation> coatTextures = Util.func_200696_a(Maps.newEnumMap(CoatColors.class), (textures) -> {
        textures.put(CoatColors.WHITE, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
        textures.put(CoatColors.CREAMY, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_blue.png"));
        textures.put(CoatColors.CHESTNUT, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
        textures.put(CoatColors.BROWN, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
        textures.put(CoatColors.BLACK, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
        textures.put(CoatColors.GRAY, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
        textures.put(CoatColors.DARKBROWN, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white.png"));
    });
	
    public UnicornRenderer(EntityRendererManager renderManagerIn) {
        // UnicornRendererConfig() falls through to the HorseRendererConfig no-argument
        // constructor, so the scale here is 1.1.
        this(renderManagerIn, new UnicornModel(0.0f), new UnicornRendererConfig());
    }

    public UnicornRenderer(EntityRendererManager renderManagerIn, HorseModel model, UnicornRendererConfig rendererConfig) {
        super(renderManagerIn, model, rendererConfig);
    }   

	/**
	 * Returns 5 for every entity and every block position, so this value never depends on where
	 * the unicorn stands.
	 */
	@Override
	protected int func_225624_a_(HorseEntity entityIn, BlockPos pos) {
		return 0x5;
	}

	/**
	 * Returns the shared static map, not a copy, so a change to it affects every unicorn renderer.
	 */
	@Override
	public Map<CoatColors, ResourceLocation> getCoatTextures() {
		return coatTextures;
	}    
	
    /**
     * Each createRenderFor call yields a new UnicornRenderer with the default model and config.
     */
    public static class RenderFactory implements IRenderFactory<UnicornEntity> {
        @Override
        public EntityRenderer<? super UnicornEntity> createRenderFor(EntityRendererManager manager) {
            return new UnicornRenderer(manager);
        }
    }
}

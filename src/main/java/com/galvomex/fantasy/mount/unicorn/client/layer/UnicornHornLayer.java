/*
 * Draws the unicorn horn as an extra pass of the horse model. It chooses a horn render type by the
 * entity's coat color and lights it with a constant instead of the scene's packed light. The
 * render types are created once from RenderEffects.getUnicornHorn and looked up on each render
 * call.
 */
package com.galvomex.fantasy.mount.unicorn.client.layer;

import com.galvomex.fantasy.client.renderer.RenderEffects;
import com.galvomex.fantasy.mount.unicorn.entity.UnicornEntity;
import com.google.common.collect.Maps;
import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.AbstractEyesLayer;
import net.minecraft.client.renderer.entity.model.HorseModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.passive.horse.CoatColors;
import net.minecraft.entity.passive.horse.HorseEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class UnicornHornLayer extends AbstractEyesLayer<HorseEntity, HorseModel<HorseEntity>> {
	
	/**
	 * Every coat color maps to the white horn texture except CREAMY, which uses the blue horn. The
	 * map is filled once at class load, so every unicorn shares these RenderType instances.
	 */
	private static final Map<CoatColors, RenderType> textures = Util.func_200696_a(Maps.newEnumMap(CoatColors.class), (hornTextures) -> {
		hornTextures.put(CoatColors.WHITE, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white_horn.png")));
		hornTextures.put(CoatColors.CREAMY, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_blue_horn.png")));
		hornTextures.put(CoatColors.CHESTNUT, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white_horn.png")));
		hornTextures.put(CoatColors.BROWN, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white_horn.png")));
		hornTextures.put(CoatColors.BLACK, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white_horn.png")));
		hornTextures.put(CoatColors.GRAY, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white_horn.png")));
		hornTextures.put(CoatColors.DARKBROWN, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white_horn.png")));
	});
	
	public UnicornHornLayer(IEntityRenderer<HorseEntity, HorseModel<HorseEntity>> renderer) {
		super(renderer);
	}

	/**
	 * Returns null. The render override below takes its render type from the map and does not call
	 * this method.
	 */
	@Override
	public RenderType func_225636_a_() {
		return null;
	}

	@Override
	public void func_225628_a_(MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn, HorseEntity entitylivingbaseIn, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
		// The coat color getter's result is the key. All seven colors are present, so the lookup
		// finds an entry for each of them.
		RenderType renderType = textures.get(entitylivingbaseIn.func_234239_eK_());
		// The model from func_215332_c() is drawn into this buffer with light 15728640 (15 << 20,
		// i.e. 0xF00000) instead of packedLightIn. Color is 1.0 on every channel with full alpha,
		// so the horn's look comes from its texture alone.
		IVertexBuilder ivertexbuilder = bufferIn.getBuffer(renderType);
		// The horn is always drawn at full brightness
		this.func_215332_c().func_225598_a_(matrixStackIn, ivertexbuilder, 15728640, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);		
	}
	
	
}

/*
 * Paints coat-pattern markings over a unicorn by rendering the horse model again with a marking
 * texture chosen by the entity's coat type. Unlike the horn layer, it passes the scene's packed
 * light through, so the markings darken and brighten with the world.
 */
package com.galvomex.fantasy.mount.unicorn.client.layer;

import com.galvomex.fantasy.mount.unicorn.entity.UnicornEntity;
import com.google.common.collect.Maps;
import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.HorseModel;
import net.minecraft.entity.passive.horse.CoatTypes;
import net.minecraft.entity.passive.horse.HorseEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class UnicornMarkingsLayer extends LayerRenderer<HorseEntity, HorseModel<HorseEntity>> {
	
	/**
	 * Covers all five coat types. NONE maps to null, which the render method treats as no
	 * markings.
	 */
	private static final Map<CoatTypes, ResourceLocation> markingTextures = Util.func_200696_a(Maps.newEnumMap(CoatTypes.class), (textures) -> {
		textures.put(CoatTypes.NONE, (ResourceLocation)null);
		textures.put(CoatTypes.WHITE, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_markings_white.png"));
		textures.put(CoatTypes.WHITE_FIELD, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_markings_whitefield.png"));
		textures.put(CoatTypes.WHITE_DOTS, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_markings_whitedots.png"));
		textures.put(CoatTypes.BLACK_DOTS, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_markings_blackdots.png"));
	});
	
	public UnicornMarkingsLayer(IEntityRenderer<HorseEntity, HorseModel<HorseEntity>> renderer) {
		super(renderer);
	}

	@Override
	public void func_225628_a_(MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn, HorseEntity entitylivingbaseIn, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
		// A null result, which comes from NONE, means nothing is drawn for this entity.
		ResourceLocation resourcelocation = markingTextures.get(entitylivingbaseIn.func_234240_eM_());
		// Both tests must pass: a marking texture must exist and func_82150_aj() must return false
		// for the entity. Otherwise the method returns without touching the buffer.
		if (resourcelocation != null && !entitylivingbaseIn.func_82150_aj()) {
			IVertexBuilder ivertexbuilder = bufferIn.getBuffer(RenderType.func_228644_e_(resourcelocation));
			// The overlay comes from LivingRenderer.func_229117_c_ with 0.0F as its second
			// argument. The four 1.0F values leave the color untinted at full alpha.
			this.func_215332_c().func_225598_a_(matrixStackIn, ivertexbuilder, packedLightIn, LivingRenderer.func_229117_c_(entitylivingbaseIn, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
		}		
	}
}

/*
 * Draws the polar bear with PolarBearModel, picking its texture from the entity's coat colour. It
 * enlarges the model by a fixed factor before the usual mob rendering. RenderFactory builds an
 * instance for each EntityRendererManager it is given.
 */
package com.galvomex.fantasy.mount.polarbear.client.renderer;

import com.galvomex.fantasy.mount.polarbear.client.renderer.model.PolarBearModel;
import com.galvomex.fantasy.mount.polarbear.entity.PolarBearEntity;
import com.google.common.collect.Maps;
import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.entity.passive.horse.CoatColors;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.client.registry.IRenderFactory;

@OnlyIn(Dist.CLIENT)
public class PolarBearRenderer extends MobRenderer<PolarBearEntity, PolarBearModel<PolarBearEntity>> {

    /**
     * Built once as an enum map, and each of the seven coat colours has an entry, so the lookup in
     * func_110775_a has a texture for each of them. Several colours share a file: WHITE, CREAMY
     * and CHESTNUT all give polarbear_brown.png.
     */
    private static final Map<CoatColors, ResourceLocation> coatTextures = Util.func_200696_a(Maps.newEnumMap(CoatColors.class), (textures) -> {
        textures.put(CoatColors.WHITE, new ResourceLocation("fantasy", "textures/entity/" + PolarBearEntity.ID + "/polarbear_brown.png"));
        textures.put(CoatColors.CREAMY, new ResourceLocation("fantasy", "textures/entity/" + PolarBearEntity.ID + "/polarbear_brown.png"));
        textures.put(CoatColors.CHESTNUT, new ResourceLocation("fantasy", "textures/entity/" + PolarBearEntity.ID + "/polarbear_brown.png"));
        textures.put(CoatColors.BROWN, new ResourceLocation("fantasy", "textures/entity/" + PolarBearEntity.ID + "/polarbear_brown_scars.png"));
        textures.put(CoatColors.BLACK, new ResourceLocation("fantasy", "textures/entity/" + PolarBearEntity.ID + "/polarbear_blue.png"));
        textures.put(CoatColors.GRAY, new ResourceLocation("fantasy", "textures/entity/" + PolarBearEntity.ID + "/polarbear_blue_scars.png"));
        textures.put(CoatColors.DARKBROWN, new ResourceLocation("fantasy", "textures/entity/" + PolarBearEntity.ID + "/polarbear_blind.png"));
    });

    public PolarBearRenderer(EntityRendererManager renderManagerIn) {
        // The 0.9f is the shadow radius passed to MobRenderer.
        super(renderManagerIn, new PolarBearModel<>(), 0.9f);
    }

    @Override
    public ResourceLocation func_110775_a(PolarBearEntity entity) {
        // Example: a bear whose coat colour is GRAY is drawn with polarbear_blue_scars.png.
        return coatTextures.get(entity.func_234239_eK_());
    }

    @Override
    protected void func_225620_a_(PolarBearEntity entity, MatrixStack matrixStackIn, float partialTickTime) {
        // The scale is pushed onto the matrix before the superclass transforms, so the whole
        // model, including any later rotation and translation, is drawn 1.2 times larger on each
        // axis.
        matrixStackIn.func_227862_a_(1.2f, 1.2f, 1.2f);
        super.func_225620_a_(entity, matrixStackIn, partialTickTime);
    }

    /**
     * Lets the renderer be registered by factory; each call returns a new renderer bound to the
     * given manager.
     */
    public static class RenderFactory implements IRenderFactory<PolarBearEntity> {

        @Override
        public EntityRenderer<? super PolarBearEntity> createRenderFor(EntityRendererManager manager) {
            return new PolarBearRenderer(manager);
        }

    }

}

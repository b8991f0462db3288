/*
 * Draws a unicorn's coat markings over the horse model, and the horse's coat type picks the
 * texture. Textures are resolved once into a static enum map. Each render looks up the coat type
 * and draws the model with that texture's render type only when a texture exists and
 * horse.func_82150_aj() is false. Light and overlay come from the horse, so the markings follow
 * its normal shading.
 */
package com.galvomex.fantasy.mounts.client.unicorn.renderer.layer;

import com.galvomex.fantasy.mounts.unicorn.entity.UnicornEntity;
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
public class UnicornMarkingsLayer extends LayerRenderer<HorseEntity, HorseModel<HorseEntity>>
{
    /**
     * CoatTypes.NONE is stored with a null value, which the render method treats as nothing to
     * draw. The four other coat types each map to their own markings texture.
     */
    private static final Map<CoatTypes, ResourceLocation> field_239405_a_ = Util.func_200696_a(Maps.newEnumMap(CoatTypes.class), (textures) -> {
        textures.put(CoatTypes.NONE, null);
        textures.put(CoatTypes.WHITE, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID  + "/unicorn_markings_white.png"));
        textures.put(CoatTypes.WHITE_FIELD, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID  + "/unicorn_markings_whitefield.png"));
        textures.put(CoatTypes.WHITE_DOTS, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID  + "/unicorn_markings_whitedots.png"));
        textures.put(CoatTypes.BLACK_DOTS, new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID  + "/unicorn_markings_blackdots.png"));
    });

    public UnicornMarkingsLayer(IEntityRenderer<HorseEntity, HorseModel<HorseEntity>> p_i232513_1_) {
        super(p_i232513_1_);
    }

    @Override
    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int p_225628_3_, HorseEntity horse, float p_225628_5_, float p_225628_6_, float p_225628_7_, float p_225628_8_, float p_225628_9_, float p_225628_10_) {
        // Example: a BLACK_DOTS horse gets the blackdots texture, while a NONE horse gets null and
        // draws nothing.
        ResourceLocation resources = field_239405_a_.get(horse.func_234240_eM_());
        // Both conditions must hold. The null check also keeps a null ResourceLocation from
        // reaching RenderType.func_228644_e_.
        if (resources != null && !horse.func_82150_aj()) {
            IVertexBuilder ivertexbuilder = buffer.getBuffer(RenderType.func_228644_e_(resources));
            // Unlike the horn, this passes the incoming packed light p_225628_3_ and the overlay
            // from LivingRenderer.func_229117_c_(horse, 0.0F). The tint is white at full alpha.
            this.func_215332_c().func_225598_a_(matrixStack, ivertexbuilder, p_225628_3_, LivingRenderer.func_229117_c_(horse, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}

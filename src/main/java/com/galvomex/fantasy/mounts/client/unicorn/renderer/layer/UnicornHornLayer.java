/*
 * Draws a unicorn's horn over the horse model, and the horse's coat color picks the horn's render
 * type. The render types are built once into a static enum map with seven coat-color entries. At
 * render time the coat color selects one of them and the buffer supplies a vertex builder for it.
 * The whole parent model is then drawn into that builder with fixed light, a fixed overlay and a
 * white tint.
 */
package com.galvomex.fantasy.mounts.client.unicorn.renderer.layer;

import com.galvomex.fantasy.client.renderer.RenderEffects;
import com.galvomex.fantasy.mounts.unicorn.entity.UnicornEntity;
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
     * The lambda fills the EnumMap that becomes this field. CREAMY maps to the blue horn texture.
     * The other six colors use the white horn texture, and each one gets its own
     * RenderEffects.getUnicornHorn result.
     */
    private static final Map<CoatColors, RenderType> textures = Util.func_200696_a(Maps.newEnumMap(CoatColors.class), (horns) -> {
        horns.put(CoatColors.WHITE, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID + "/unicorn_white_horn.png")));
        horns.put(CoatColors.CREAMY, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID  + "/unicorn_blue_horn.png")));
        horns.put(CoatColors.CHESTNUT, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID  + "/unicorn_white_horn.png")));
        horns.put(CoatColors.BROWN, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID  + "/unicorn_white_horn.png")));
        horns.put(CoatColors.BLACK, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID  + "/unicorn_white_horn.png")));
        horns.put(CoatColors.GRAY, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID  + "/unicorn_white_horn.png")));
        horns.put(CoatColors.DARKBROWN, RenderEffects.getUnicornHorn(new ResourceLocation("fantasy", "textures/entity/" + UnicornEntity.ID  + "/unicorn_white_horn.png")));
    });

    public UnicornHornLayer(IEntityRenderer<HorseEntity, HorseModel<HorseEntity>> p_i232491_1_) {
        super(p_i232491_1_);
    }

    /**
     * Returns null. The func_225628_a_ override below picks its own render type and never reads
     * this value.
     */
    public RenderType func_225636_a_() {
        return null;
    }

    /**
     * None of the six trailing float arguments are read. The horn is drawn the same way whatever
     * values they carry.
     */
    @Override
    public void func_225628_a_(MatrixStack poseStack, IRenderTypeBuffer buffer, int packedLight, HorseEntity horseEntity, float p_117391_, float p_117392_, float p_117393_, float p_117394_, float p_117395_, float p_117396_) {
        // Example: a CREAMY horse gets the blue-horn render type and a BLACK horse gets the white
        // one.
        RenderType renderType = textures.get(horseEntity.func_234239_eK_());
        // The full parent model is drawn into this builder, not just a horn part, so what shows
        // depends on the horn texture. The tint is 1.0 for red, green, blue and alpha.
        // OverlayTexture.field_229196_a_ is passed as a fixed overlay, whereas the markings layer
        // asks LivingRenderer for the horse's overlay.
        IVertexBuilder vertexconsumer = buffer.getBuffer(renderType);
        // The horn is always drawn at full brightness
        ((HorseModel)this.func_215332_c()).func_225598_a_(poseStack, vertexconsumer, 15728640, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}

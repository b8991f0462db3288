/*
 * Client-only base renderer for horse-like entities, driven by a HorseRendererConfig. The config
 * supplies the shadow scale, and it fills its layer list with default layers. The renderer then
 * attaches each of those layers. Subclasses supply a map from coat color to texture, and the
 * texture is looked up per entity.
 */
package com.galvomex.fantasy.mounts.client.renderer;

import com.galvomex.fantasy.mounts.client.renderer.config.HorseRendererConfig;

import java.util.Map;

import net.minecraft.client.renderer.entity.AbstractHorseRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.HorseModel;
import net.minecraft.entity.passive.horse.CoatColors;
import net.minecraft.entity.passive.horse.HorseEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public abstract class HorseRenderer<T extends HorseRendererConfig<?>> extends AbstractHorseRenderer<HorseEntity, HorseModel<HorseEntity>> {

    /**
     * The order matters: scale goes to super first, then loadDefaults adds layers to the config's
     * list, then every layer in that list is attached in list order.
     */
    public HorseRenderer(EntityRendererManager renderManagerIn, HorseModel horseModel, T rendererConfig) {
        super(renderManagerIn, horseModel, rendererConfig.getScaleIn());
        rendererConfig.loadDefaults(this);
        for (LayerRenderer<HorseEntity, HorseModel<HorseEntity>> layerRenderer : rendererConfig.getLayerRenderers()) {
            this.func_177094_a(layerRenderer);
        }
    }

    protected abstract Map<CoatColors, ResourceLocation> getCoatTextures();

    @Override
    public ResourceLocation func_110775_a(HorseEntity entity) {
        // Uses the entity's CoatColors value as the map key. A color missing from the map yields
        // null.
        return this.getCoatTextures().get(entity.func_234239_eK_());
    }

}

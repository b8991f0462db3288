/*
 * Forms the base for horse renderers whose scale and extra layers come from a config object and
 * whose textures come from a subclass map. The constructor passes the config's scale to
 * AbstractHorseRenderer, then lets the config load its defaults into this renderer, then adds its
 * layers. Texture lookup uses the horse's coat colour.
 */
package com.galvomex.fantasy.mount.renderer.client;

import com.galvomex.fantasy.mount.renderer.client.config.HorseRendererConfig;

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

    public HorseRenderer(EntityRendererManager renderManagerIn, HorseModel horseModel, T rendererConfig) {
        super(renderManagerIn, horseModel, rendererConfig.getScaleIn());
        // Runs after the superclass constructor, so the config sees a renderer that is already
        // fully set up.
        rendererConfig.loadDefaults(this);
        // Layers are added in the order the config lists them, and that is the order in which they
        // are drawn.
        for (LayerRenderer<HorseEntity, ?> layerRenderer : rendererConfig.getLayerRenderers()) {
            this.func_177094_a((LayerRenderer<HorseEntity, HorseModel<HorseEntity>>) layerRenderer);
        }
    }

    @Override
    public ResourceLocation func_110775_a(HorseEntity entity) {
        // A coat colour that is missing from the subclass map yields null from Map.get.
        return this.getCoatTextures().get(entity.func_234239_eK_());
    }

    /**
     * Subclasses supply the colour to texture table.
     */
    protected abstract Map<CoatColors, ResourceLocation> getCoatTextures();
}

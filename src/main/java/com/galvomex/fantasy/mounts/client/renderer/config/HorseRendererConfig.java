/*
 * Holds construction settings for a HorseRenderer: a scale, which defaults to 1.1F, and an ordered
 * list of layer renderers. HorseRenderer reads the scale in its constructor, calls loadDefaults
 * with itself, and then attaches every layer in the list. Callers can add layers directly to the
 * returned list.
 */
package com.galvomex.fantasy.mounts.client.renderer.config;

import com.galvomex.fantasy.mounts.client.renderer.HorseRenderer;
import com.galvomex.fantasy.mounts.client.renderer.layers.HorseMarkingsLayer;
import com.google.common.collect.Lists;

import java.util.List;

import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.layers.LeatherHorseArmorLayer;
import net.minecraft.client.renderer.entity.model.HorseModel;
import net.minecraft.entity.passive.horse.HorseEntity;

public class HorseRendererConfig<T extends HorseRenderer<?>> {

    protected float scaleIn;
    /**
     * A linked list, so the layers keep their insertion order, and that is the order they are
     * attached.
     */
    protected final List<LayerRenderer<HorseEntity, HorseModel<HorseEntity>>> layerRenderers = Lists.newLinkedList();

    public HorseRendererConfig() {
        this(1.1F);
    }

    public HorseRendererConfig(float scaleIn) {
        this.scaleIn = scaleIn;
    }

    /**
     * Appends the markings layer and then the leather armor layer. Both are bound to the given
     * renderer and are added after any layers already in the list.
     */
    public void loadDefaults(HorseRenderer<?> renderer) {
        this.getLayerRenderers().add(new HorseMarkingsLayer(renderer));
        // The raw cast lets the generic renderer fit the armor layer's constructor parameter.
        this.getLayerRenderers().add(new LeatherHorseArmorLayer((IEntityRenderer) renderer));
    }

    public float getScaleIn() {
        return this.scaleIn;
    }

    /**
     * Returns this so calls can be chained. It only takes effect if called before the renderer is
     * built, because the scale is read just once in HorseRenderer's constructor.
     */
    public HorseRendererConfig<T> setScaleIn(float scaleIn) {
        this.scaleIn = scaleIn;
        return this;
    }

    /**
     * Returns the live list, not a copy, so additions change what the renderer will attach.
     */
    public List<LayerRenderer<HorseEntity, HorseModel<HorseEntity>>> getLayerRenderers() {
        return this.layerRenderers;
    }

}

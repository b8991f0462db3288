/*
 * Holds the scale and an ordered list of layer renderers for a horse renderer. loadDefaults fills
 * the list with a markings layer and a leather-armor layer, each bound to the renderer passed in.
 * Subclasses override loadDefaults to supply their own layers, and setScaleIn returns the config
 * so calls can be chained.
 */
package com.galvomex.fantasy.mount.renderer.client.config;

import com.galvomex.fantasy.mount.renderer.client.HorseRenderer;
import com.galvomex.fantasy.mount.renderer.client.layers.HorseMarkingsLayer;
import com.google.common.collect.Lists;

import java.util.List;

import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.layers.LeatherHorseArmorLayer;
import net.minecraft.client.renderer.entity.model.HorseModel;
import net.minecraft.entity.passive.horse.HorseEntity;

public class HorseRendererConfig<T extends HorseRenderer<?>> {
	
	protected float scaleIn;
    /**
     * A linked list keeps insertion order. getLayerRenderers hands out this live list, so anything
     * a caller adds to it changes the config itself.
     */
    protected final List<LayerRenderer<HorseEntity, HorseModel<HorseEntity>>> layerRenderers = Lists.newLinkedList();
	
    public HorseRendererConfig() {
        // With no argument the scale is 1.1.
        this(1.1F);
    }
	
    public HorseRendererConfig(float scaleIn) {
    	this.scaleIn = scaleIn;
	}
    
    /**
     * Appends without clearing, so a second call adds another markings layer and another armor
     * layer after the first pair.
     */
    public void loadDefaults(HorseRenderer<?> horseRenderer) {
    	HorseMarkingsLayer markingsLayer = new HorseMarkingsLayer(horseRenderer);
    	this.getLayerRenderers().add(markingsLayer);
    	LeatherHorseArmorLayer armorLayer = new LeatherHorseArmorLayer(horseRenderer);
    	this.getLayerRenderers().add(armorLayer);    	
    }
    
    public float getScaleIn() {
		return scaleIn;
	}

	public HorseRendererConfig<T> setScaleIn(float scaleIn) {
		this.scaleIn = scaleIn;
		return this;
	}
    
    public List<LayerRenderer<HorseEntity, HorseModel<HorseEntity>>> getLayerRenderers() {
        return layerRenderers;
    }
}

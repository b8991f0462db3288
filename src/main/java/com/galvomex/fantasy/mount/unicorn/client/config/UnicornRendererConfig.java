/*
 * Renderer config for unicorns. It keeps the horse config's scale handling but replaces the
 * default layer set: a horn layer comes first, then unicorn-specific markings, then the
 * leather-armor layer.
 */
package com.galvomex.fantasy.mount.unicorn.client.config;

import com.galvomex.fantasy.mount.renderer.client.HorseRenderer;
import com.galvomex.fantasy.mount.renderer.client.config.HorseRendererConfig;
import com.galvomex.fantasy.mount.unicorn.client.UnicornRenderer;
import com.galvomex.fantasy.mount.unicorn.client.layer.UnicornHornLayer;
import com.galvomex.fantasy.mount.unicorn.client.layer.UnicornMarkingsLayer;

import net.minecraft.client.renderer.entity.layers.LeatherHorseArmorLayer;

public class UnicornRendererConfig extends HorseRendererConfig<UnicornRenderer> {
	
	/**
	 * Implicitly calls the base no-argument constructor, which gives a scale of 1.1.
	 */
	public UnicornRendererConfig() {}
	
	public UnicornRendererConfig(float scaleIn) {
		super(scaleIn);
	}
	
	/**
	 * Does not call super, so the base markings layer is not added. The list ends as horn,
	 * markings, armor, in that order.
	 */
	@Override
	public void loadDefaults(HorseRenderer<?> horseRenderer) {
    	UnicornHornLayer hornLayer = new UnicornHornLayer(horseRenderer);
        this.getLayerRenderers().add(hornLayer);
    	UnicornMarkingsLayer markingsLayer = new UnicornMarkingsLayer(horseRenderer);
    	this.getLayerRenderers().add(markingsLayer);
    	LeatherHorseArmorLayer armorLayer = new LeatherHorseArmorLayer(horseRenderer);
    	this.getLayerRenderers().add(armorLayer);    	
	}
	
}

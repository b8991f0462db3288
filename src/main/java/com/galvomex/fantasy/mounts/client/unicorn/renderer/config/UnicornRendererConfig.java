/*
 * Sets up the unicorn's render layers. loadDefaults appends a horn layer, a markings layer and the
 * stock leather horse armor layer to the list from getLayerRenderers, and all three are built
 * around the renderer passed in.
 */
package com.galvomex.fantasy.mounts.client.unicorn.renderer.config;

import com.galvomex.fantasy.mounts.client.renderer.HorseRenderer;
import com.galvomex.fantasy.mounts.client.renderer.config.HorseRendererConfig;
import com.galvomex.fantasy.mounts.client.unicorn.renderer.UnicornRenderer;
import com.galvomex.fantasy.mounts.client.unicorn.renderer.layer.UnicornHornLayer;
import com.galvomex.fantasy.mounts.client.unicorn.renderer.layer.UnicornMarkingsLayer;

import net.minecraft.client.renderer.entity.layers.LeatherHorseArmorLayer;

public class UnicornRendererConfig extends HorseRendererConfig<UnicornRenderer>
{
    public UnicornRendererConfig()
    {
    }

    /**
     * Hands the scale to the base config. The no-argument constructor relies on the base class's
     * own no-argument constructor.
     */
    public UnicornRendererConfig(float scaleIn)
    {
        super(scaleIn);
    }

    @Override
    public void loadDefaults(HorseRenderer<?> renderer)
    {
        // Each call to loadDefaults appends three more entries, so a second call adds another
        // three.
        this.getLayerRenderers().add(new UnicornHornLayer(renderer));
        this.getLayerRenderers().add(new UnicornMarkingsLayer(renderer));
        this.getLayerRenderers().add(new LeatherHorseArmorLayer(renderer));
    }
}

// Stand-in for Fabric API's BlockRenderLayerMap (not the real library): the render layer chosen for each block.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BlockRenderLayerMap {
    private static final Map<net.minecraft.class_2248, net.minecraft.class_11515> LAYERS = new LinkedHashMap<>();

    private BlockRenderLayerMap() {}

    public static void putBlock(net.minecraft.class_2248 block, net.minecraft.class_11515 layer) { LAYERS.put(block, layer); }

}

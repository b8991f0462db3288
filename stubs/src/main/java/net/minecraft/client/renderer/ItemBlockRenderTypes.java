// Stand-in for Minecraft's ItemBlockRenderTypes: only what the mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2248;

public final class ItemBlockRenderTypes {
    private static final Map<class_2248, class_1921> LAYERS = new HashMap<>();

    private ItemBlockRenderTypes() {}

    public static void setRenderLayer(class_2248 block, class_1921 type) {
        // The layer is only stored here; the game draws the block in it.
        LAYERS.put(block, type);
    }
}

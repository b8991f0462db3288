// Stand-in for Minecraft's ItemProperties: only what the mod calls.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_2960;

public final class ItemProperties {
    private static final Map<class_1792, Map<class_2960, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    private ItemProperties() {}

    public static void register(class_1792 item, class_2960 name, ClampedItemPropertyFunction property) {
        // The function is kept but never called here; the game calls it to pick item model
        // overrides.
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
    }
}

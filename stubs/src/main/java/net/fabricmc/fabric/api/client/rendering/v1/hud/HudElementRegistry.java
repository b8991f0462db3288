// Stand-in for Fabric API's HudElementRegistry (not the real library): the HUD elements drawn after vanilla's, in order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HudElementRegistry {
    private static final Map<net.minecraft.class_2960, HudElement> LAST = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void addLast(net.minecraft.class_2960 id, HudElement element) {
        if (LAST.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " is already registered");
    }

    /** Host side: the elements in drawing order. */
    public static Map<net.minecraft.class_2960, HudElement> elements() { return LAST; }

    @FunctionalInterface
    public interface HudElement {
        void render(net.minecraft.class_332 context, net.minecraft.class_9779 tickCounter);
    }
}

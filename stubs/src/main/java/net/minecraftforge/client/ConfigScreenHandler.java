// Stand-in for Forge's ConfigScreenHandler (not the real loader): the extension point for a mod's config screen.
package net.minecraftforge.client;

import java.util.function.BiFunction;

public class ConfigScreenHandler {
    public record ConfigScreenFactory(BiFunction<net.minecraft.class_310, net.minecraft.class_437, net.minecraft.class_437> screenFunction) {}
}

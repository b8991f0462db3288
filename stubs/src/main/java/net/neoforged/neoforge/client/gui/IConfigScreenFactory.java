// Stand-in for NeoForge's IConfigScreenFactory (not the real loader): makes a mod's config screen from the mod list.
package net.neoforged.neoforge.client.gui;

@FunctionalInterface
public interface IConfigScreenFactory {
    net.minecraft.class_437 createScreen(net.neoforged.fml.ModContainer container, net.minecraft.class_437 modListScreen);
}

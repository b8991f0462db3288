// Stand-in for Mod Menu's ConfigScreenFactory (not the real mod): makes a mod's config screen over a parent.
package com.terraformersmc.modmenu.api;

@FunctionalInterface
public interface ConfigScreenFactory<S extends net.minecraft.class_437> {
    S create(net.minecraft.class_437 parent);
}

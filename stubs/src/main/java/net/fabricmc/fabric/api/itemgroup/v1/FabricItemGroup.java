// Stand-in for Fabric API's FabricItemGroup (not the real library): a builder for a mod's creative tab.
package net.fabricmc.fabric.api.itemgroup.v1;

public final class FabricItemGroup {
    private FabricItemGroup() {}

    public static net.minecraft.class_1761.class_7913 builder() { return net.minecraft.class_1761.builder(); }
}

// Stand-in for Forge's ForgeRegistries (not the real loader): the item registry's Forge side.
package net.minecraftforge.registries;

public final class ForgeRegistries {
    public static final ForgeRegistry<net.minecraft.class_1792> ITEMS = new ForgeRegistry<>(net.minecraft.class_7924.field_41197);

    private ForgeRegistries() {}
}

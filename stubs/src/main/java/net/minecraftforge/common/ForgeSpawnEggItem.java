// Stand-in for Forge's ForgeSpawnEggItem (not the real loader): a spawn egg whose entity type is read when needed.
package net.minecraftforge.common;

import java.util.function.Supplier;

public class ForgeSpawnEggItem extends net.minecraft.class_1826 {
    private final Supplier<? extends net.minecraft.class_1299<? extends net.minecraft.class_1308>> type;

    public ForgeSpawnEggItem(Supplier<? extends net.minecraft.class_1299<? extends net.minecraft.class_1308>> type, int backgroundColor, int highlightColor, net.minecraft.class_1792.class_1793 properties) {
        super(properties);
        this.type = type;
    }

}

// Stand-in for NeoForge's BlockSnapshot (not the real loader): a block position in a level, as handed to placement events.
package net.neoforged.neoforge.common.util;

public record BlockSnapshot(net.minecraft.class_5321<net.minecraft.class_1937> dimension, net.minecraft.class_1937 level, net.minecraft.class_2338 pos) {
    public static BlockSnapshot create(net.minecraft.class_5321<net.minecraft.class_1937> dimension, net.minecraft.class_1937 level, net.minecraft.class_2338 pos) {
        return new BlockSnapshot(dimension, level, pos);
    }
}

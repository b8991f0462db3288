// Stand-in for Fabric API's FabricBlockEntityTypeBuilder (not the real library): builds a block entity type for some blocks.
package net.fabricmc.fabric.api.object.builder.v1.block.entity;

public final class FabricBlockEntityTypeBuilder<T extends net.minecraft.class_2586> {
    private final Factory<? extends T> factory;
    private final net.minecraft.class_2248[] blocks;

    private FabricBlockEntityTypeBuilder(Factory<? extends T> factory, net.minecraft.class_2248[] blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    public static <T extends net.minecraft.class_2586> FabricBlockEntityTypeBuilder<T> create(Factory<? extends T> factory, net.minecraft.class_2248... blocks) {
        return new FabricBlockEntityTypeBuilder<>(factory, blocks);
    }

    public net.minecraft.class_2591<T> build() {
        return new net.minecraft.class_2591<>(factory::create, blocks);
    }

    @FunctionalInterface
    public interface Factory<T extends net.minecraft.class_2586> {
        T create(net.minecraft.class_2338 pos, net.minecraft.class_2680 state);
    }
}

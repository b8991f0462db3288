// Stand-in for Forge's PacketDistributor (not the real loader): picks the players a message goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;

public final class PacketDistributor<T> {
    public static final PacketDistributor<net.minecraft.class_3222> PLAYER = new PacketDistributor<>();

    private PacketDistributor() {}

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(this, input); }

    public record PacketTarget(PacketDistributor<?> distributor, Supplier<?> target) {}
}

// Stand-in for Forge's NetworkHooks (not the real loader): opens a menu for a player with extra opening data.
package net.minecraftforge.network;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class NetworkHooks {
    /** Host side: opens the menu and carries the written data to the client; set by the stand-in game. */
    public static BiConsumer<net.minecraft.class_3222, OpenScreen> opener = (player, open) -> {};

    private NetworkHooks() {}

    public static void openScreen(net.minecraft.class_3222 player, net.minecraft.class_3908 provider, Consumer<net.minecraft.class_2540> extraDataWriter) {
        net.minecraft.class_2540 data = new net.minecraft.class_2540(io.netty.buffer.Unpooled.buffer());
        extraDataWriter.accept(data);
        opener.accept(player, new OpenScreen(provider, data));
    }

    public record OpenScreen(net.minecraft.class_3908 provider, net.minecraft.class_2540 extraData) {}
}

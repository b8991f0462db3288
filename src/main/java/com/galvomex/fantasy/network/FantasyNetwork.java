/*
 * Owns the mod's single Forge SimpleChannel and registers message types on it, each with the
 * encoder, decoder and queued handler built by its FantasyMessageHandler. Every registration takes
 * the next id from one shared counter, so ids follow call order.
 */
package com.galvomex.fantasy.network;

import java.util.Optional;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkRegistry;
import net.minecraftforge.fml.network.simple.SimpleChannel;

public class FantasyNetwork
{
    /**
     * Post-incremented per registration: the first message gets id 0, the second 1, and so on.
     */
    private static int index = 0;
    private final static String PROTOCOL_VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("fantasy", "main"),
        () -> PROTOCOL_VERSION,
        (s) -> PROTOCOL_VERSION.equals(s),
        (s) -> PROTOCOL_VERSION.equals(s)
    );

    public static <MSG extends FantasyMessage> void registerMessage(Class<MSG> messageType, FantasyMessageHandler<MSG> handler)
    {
        // An empty direction leaves the message unrestricted, so it may be sent either way.
        registerMessage(messageType, handler, Optional.empty());
    }

    public static <MSG extends FantasyMessage> void registerMessage(Class<MSG> messageType, FantasyMessageHandler<MSG> handler, Optional<NetworkDirection> networkDirection)
    {
        CHANNEL.registerMessage(index++, messageType, handler.encoder(), handler.decoder(), handler, networkDirection);
    }
}

// Stand-in for Forge's NetworkRegistry (not the real loader): the named channels and the versions each side accepts.
package net.minecraftforge.network;

import net.minecraftforge.network.simple.SimpleChannel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class NetworkRegistry {
    private static final Map<net.minecraft.class_2960, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(net.minecraft.class_2960 name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalArgumentException("Channel " + name + " is already registered");
        return channel;
    }

    /** Host side: the registered channels, for the version check when a client connects. */
    public static Map<net.minecraft.class_2960, SimpleChannel> channels() { return CHANNELS; }
}

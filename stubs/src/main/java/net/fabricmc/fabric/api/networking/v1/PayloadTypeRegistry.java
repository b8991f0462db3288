// Stand-in for Fabric API's PayloadTypeRegistry (not the real library): the codec of each custom payload id, per phase and direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<net.minecraft.class_2540> CONFIGURATION_C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<net.minecraft.class_2540> CONFIGURATION_S2C = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<net.minecraft.class_9129> PLAY_C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<net.minecraft.class_9129> PLAY_S2C = new PayloadTypeRegistry<>();

    private final Map<net.minecraft.class_8710.class_9154<?>, net.minecraft.class_9139<? super B, ?>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<net.minecraft.class_2540> configurationC2S() { return CONFIGURATION_C2S; }
    public static PayloadTypeRegistry<net.minecraft.class_2540> configurationS2C() { return CONFIGURATION_S2C; }
    public static PayloadTypeRegistry<net.minecraft.class_9129> playC2S() { return PLAY_C2S; }
    public static PayloadTypeRegistry<net.minecraft.class_9129> playS2C() { return PLAY_S2C; }

    /**
     * This stub's register returns nothing, unlike Fabric API, whose register returns the
     * registered type-and-codec pair; both throw IllegalArgumentException when an id is registered
     * twice.
     */
    public <T extends net.minecraft.class_8710> void register(net.minecraft.class_8710.class_9154<T> id, net.minecraft.class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("Payload type " + id + " is already registered");
    }

    /** Host side: the codec registered for a payload id, or null. */
    @SuppressWarnings("unchecked")
    public <T extends net.minecraft.class_8710> net.minecraft.class_9139<? super B, T> codec(net.minecraft.class_8710.class_9154<T> id) {
        return (net.minecraft.class_9139<? super B, T>) codecs.get(id);
    }
}

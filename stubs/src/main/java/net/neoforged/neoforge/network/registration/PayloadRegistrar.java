// Stand-in for NeoForge's PayloadRegistrar (not the real loader): records each payload's codec, handler, phase and direction.
package net.neoforged.neoforge.network.registration;

import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.ArrayList;
import java.util.List;

public final class PayloadRegistrar {
    public enum Phase { CONFIGURATION, PLAY }
    public enum Flow { TO_CLIENT, TO_SERVER }

    public record Registration(net.minecraft.class_8710.class_9154<?> type, net.minecraft.class_9139<?, ?> codec, IPayloadHandler<?> handler,
                               Phase phase, Flow flow, String version, boolean optional, HandlerThread thread) {}

    private final String version;
    private final List<Registration> registrations;
    /**
     * Defaults to the network thread here, while NeoForge's registrar runs handlers on the main
     * thread unless executesOn says otherwise.
     */
    private HandlerThread thread = HandlerThread.NETWORK;
    private boolean optional;

    public PayloadRegistrar(String version, List<Registration> registrations) {
        this.version = version;
        this.registrations = registrations;
    }

    /**
     * Changes this registrar in place; NeoForge returns a modified copy and leaves the original
     * unchanged.
     */
    public PayloadRegistrar executesOn(HandlerThread thread) { this.thread = thread; return this; }
    public PayloadRegistrar optional() { this.optional = true; return this; }

    public <T extends net.minecraft.class_8710> PayloadRegistrar configurationToClient(net.minecraft.class_8710.class_9154<T> type, net.minecraft.class_9139<? super net.minecraft.class_2540, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, Phase.CONFIGURATION, Flow.TO_CLIENT);
    }

    public <T extends net.minecraft.class_8710> PayloadRegistrar playToClient(net.minecraft.class_8710.class_9154<T> type, net.minecraft.class_9139<? super net.minecraft.class_9129, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, Phase.PLAY, Flow.TO_CLIENT);
    }

    public <T extends net.minecraft.class_8710> PayloadRegistrar playToServer(net.minecraft.class_8710.class_9154<T> type, net.minecraft.class_9139<? super net.minecraft.class_9129, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, Phase.PLAY, Flow.TO_SERVER);
    }

    private PayloadRegistrar add(net.minecraft.class_8710.class_9154<?> type, net.minecraft.class_9139<?, ?> codec, IPayloadHandler<?> handler, Phase phase, Flow flow) {
        registrations.add(new Registration(type, codec, handler, phase, flow, version, optional, thread));
        return this;
    }
}

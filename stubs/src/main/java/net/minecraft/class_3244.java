// Stand-in for Minecraft's server game packet listener (intermediary class_3244): only what the mod uses.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/** A player's connection on the server side: what it sends goes to {@code sink} (the stand-in client). */
public class class_3244 {
    public class_3222 field_14140;
    public final ChunkSender field_45026 = new ChunkSender();
    private final Consumer<class_2596<?>> sink;
    private int latency;

    public class_3244(class_3222 player, Consumer<class_2596<?>> sink) {
        this.field_14140 = player;
        this.sink = sink;
        player.field_13987 = this;
    }

    public void method_14364(class_2596<?> packet) { sink.accept(packet); }
    public int method_52405() { return latency; }
    /** Whether the client negotiated the payload's channel; the stand-in client takes every channel. */
    public boolean hasChannel(class_8710 payload) { return true; }

    /** A vehicle move from the client: the vehicle goes there, facing as the client says, and is corrected if it did not. */
    public void method_12078(class_2833 packet) {
        class_1297 vehicle = field_14140.method_5668();
        if (vehicle == field_14140 || vehicle == null) return;
        class_243 to = packet.comp_3350();
        // It moves there against the blocks, as the game moves it on the server (so it feels them here too); a place
        // close to the client's is taken as the client's.
        vehicle.method_5784(class_1313.field_6308, to.method_1020(vehicle.method_73189()));
        if (vehicle.method_5707(to) < 0.0625) vehicle.method_5814(to.field_1352, to.field_1351, to.field_1350);
        vehicle.method_36456(packet.comp_3351());
        vehicle.method_36457(packet.comp_3352());
        vehicle.method_24830(packet.comp_3353());
        if (vehicle.method_23317() != to.field_1352 || vehicle.method_23318() != to.field_1351 || vehicle.method_23321() != to.field_1350) {
            method_14364(class_2692.method_65305(vehicle));
        }
    }

    /** Chunks waiting to be sent; the stand-in sends none. */
    public static final class ChunkSender {
        private final Set<Long> pending = new HashSet<>();

        public boolean method_52384(long chunkPos) { return pending.contains(chunkPos); }
    }
}

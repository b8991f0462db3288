package com.galvomex.fantasy.platform;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_2540;
import net.minecraft.class_3222;

/**
 * One packet channel, independent of the loader: its name (the path of {@code fantasy:<name>}),
 * the payload class, which way it travels, how it is written and read, and what receives it.
 */
public record PayloadType<T>(String name, Class<T> type, Direction direction,
                             BiConsumer<T, class_2540> encoder, Function<class_2540, T> decoder,
                             Handler<T> handler) {

    /** Which side receives the payload. */
    public enum Direction {
        TO_SERVER,
        TO_CLIENT
    }

    @FunctionalInterface
    public interface Handler<T> {
        /** {@code sender} is the sending player on the server, and null on the client. */
        void handle(T payload, class_3222 sender);
    }
}

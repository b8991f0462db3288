// Stand-in for Minecraft's stream codec (intermediary class_9139): only what the mod uses.
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Writes values of type V to buffers of type B and reads them back. */
public interface class_9139<B, V> {
    V decode(B buffer);
    void encode(B buffer, V value);

    static <B, V> class_9139<B, V> method_56437(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new class_9139<>() {
            @Override public V decode(B buffer) { return decoder.apply(buffer); }
            @Override public void encode(B buffer, V value) { encoder.accept(buffer, value); }
        };
    }

    default <O> class_9139<B, O> method_56432(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        class_9139<B, V> self = this;
        return new class_9139<>() {
            @Override public O decode(B buffer) { return to.apply(self.decode(buffer)); }
            @Override public void encode(B buffer, O value) { self.encode(buffer, from.apply(value)); }
        };
    }

    @SuppressWarnings("unchecked")
    default <S extends B> class_9139<S, V> method_56430() { return (class_9139<S, V>) this; }
}

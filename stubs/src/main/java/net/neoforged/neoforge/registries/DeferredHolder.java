// Stand-in for NeoForge's DeferredHolder (not the real loader): a registry entry known by id now and bound to its value when its registry fires.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

public class DeferredHolder<R, T extends R> implements net.minecraft.class_6880<R>, Supplier<T> {
    private final net.minecraft.class_5321<R> key;
    private net.minecraft.class_6880<R> holder;

    public DeferredHolder(net.minecraft.class_5321<R> key) { this.key = key; }

    public net.minecraft.class_2960 getId() { return key.method_29177(); }

    /** Host side (through RegisterEvent): the registered entry. */
    void bind(net.minecraft.class_6880<R> holder) { this.holder = holder; }

    @SuppressWarnings("unchecked")
    @Override public T get() { return (T) comp_349(); }

    @Override public R comp_349() {
        if (holder == null) throw new IllegalStateException("Registry entry " + key.method_29177() + " is not registered yet");
        return holder.comp_349();
    }

    @Override public Optional<net.minecraft.class_5321<R>> method_40230() { return Optional.of(key); }
    @Override public boolean method_40220(net.minecraft.class_6862<R> tag) { return holder != null && holder.method_40220(tag); }
}

// Stand-in for Forge's RegistryObject (not the real loader): a registry entry known by id now and filled when its registry fires.
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

public final class RegistryObject<T> implements Supplier<T> {
    private final net.minecraft.class_2960 id;
    private net.minecraft.class_6880<T> holder;

    RegistryObject(net.minecraft.class_2960 id) { this.id = id; }

    public net.minecraft.class_2960 getId() { return id; }

    /** Throws before the registry has fired. */
    @Override
    public T get() {
        if (holder == null) throw new NullPointerException("Registry Object not present: " + id);
        return holder.comp_349();
    }

    public Optional<net.minecraft.class_6880<T>> getHolder() { return Optional.ofNullable(holder); }

    @SuppressWarnings("unchecked")
    void bind(net.minecraft.class_6880<?> holder) { this.holder = (net.minecraft.class_6880<T>) holder; }
}

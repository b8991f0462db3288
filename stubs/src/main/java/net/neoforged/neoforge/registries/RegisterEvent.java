// Stand-in for NeoForge's RegisterEvent (not the real loader): fired on the mod bus once per registry, and puts entries into it.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

public class RegisterEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.class_5321<? extends net.minecraft.class_2378<?>> registryKey;
    private final net.minecraft.class_2378<?> registry;

    public RegisterEvent(net.minecraft.class_5321<? extends net.minecraft.class_2378<?>> registryKey, net.minecraft.class_2378<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public net.minecraft.class_5321<? extends net.minecraft.class_2378<?>> getRegistryKey() { return registryKey; }

    /** Registers the value under the id when this event is for that registry; otherwise null. */
    @SuppressWarnings("unchecked")
    public <T> net.minecraft.class_6880<T> register(net.minecraft.class_5321<? extends net.minecraft.class_2378<T>> key, net.minecraft.class_2960 id, Supplier<T> value) {
        if (!registryKey.equals(key)) return null;
        return net.minecraft.class_2378.method_47984((net.minecraft.class_2378<T>) registry, net.minecraft.class_5321.method_29179(key, id), value.get());
    }
}

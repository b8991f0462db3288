// Stand-in for NeoForge's DeferredRegister (not the real loader): records entries for one registry and registers them when that registry's RegisterEvent fires.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.IEventBus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class DeferredRegister<T> {
    private final net.minecraft.class_5321<? extends net.minecraft.class_2378<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ?>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(net.minecraft.class_5321<? extends net.minecraft.class_2378<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(net.minecraft.class_5321<? extends net.minecraft.class_2378<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        return register(name, id -> supplier.get());
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<net.minecraft.class_2960, ? extends I> factory) {
        net.minecraft.class_2960 id = net.minecraft.class_2960.method_60655(namespace, name);
        DeferredHolder<T, I> holder = new DeferredHolder<>(net.minecraft.class_5321.method_29179(registryKey, id));
        if (entries.keySet().stream().anyMatch(h -> h.getId().equals(id))) throw new IllegalArgumentException("Duplicate registration " + id);
        entries.put(holder, () -> factory.apply(id));
        return holder;
    }

    /** The registry reads the old id as the new one from now on. */
    public void addAlias(net.minecraft.class_2960 from, net.minecraft.class_2960 to) { ((net.minecraft.class_2370<?>) net.minecraft.class_7923.byKey(registryKey)).addAlias(from, to); }

    /**
     * Subscribing twice adds a second listener here; NeoForge's DeferredRegister throws if
     * registered to an event bus more than once.
     */
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        entries.forEach((holder, value) -> holder.bind(event.register(registryKey, holder.getId(), value::get)));
    }
}

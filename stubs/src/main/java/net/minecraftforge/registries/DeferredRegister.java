// Stand-in for Forge's DeferredRegister (not the real loader): records entries for one registry and registers them when that registry's RegisterEvent fires.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Collects id and supplier pairs and, on the matching RegisterEvent, registers each in insertion
 * order and binds its RegistryObject; unlike Forge, it never rejects a second bus or entries added
 * after registration has fired.
 */
public class DeferredRegister<T> {
    private final net.minecraft.class_5321<? extends net.minecraft.class_2378<T>> registryKey;
    private final String namespace;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(net.minecraft.class_5321<? extends net.minecraft.class_2378<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(net.minecraft.class_5321<? extends net.minecraft.class_2378<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        net.minecraft.class_2960 id = net.minecraft.class_2960.method_60655(namespace, name);
        if (entries.keySet().stream().anyMatch(o -> o.getId().equals(id))) throw new IllegalArgumentException("Duplicate registration " + name);
        RegistryObject<I> object = new RegistryObject<>(id);
        entries.put(object, supplier);
        return object;
    }

    public void register(IEventBus bus) {
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        entries.forEach((object, value) -> object.bind(event.register(registryKey, object.getId(), value::get)));
    }
}

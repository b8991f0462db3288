// Stand-in for Minecraft's resource key (intermediary class_5321): only what the mod uses.
package net.minecraft;

import java.util.Objects;

public final class class_5321<T> {
    private final class_2960 registry;
    private final class_2960 location;

    private class_5321(class_2960 registry, class_2960 location) { this.registry = registry; this.location = location; }

    /** A key for an entry of the registry that {@code registryKey} names. */
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registryKey, class_2960 id) {
        return new class_5321<>(registryKey.location, id);
    }

    /** A key naming a registry itself (its parent is the root registry). */
    static <T> class_5321<class_2378<T>> registryKey(String path) {
        return new class_5321<>(class_2960.method_60656("root"), class_2960.method_60656(path));
    }

    public class_2960 method_29177() { return location; }

    @Override public boolean equals(Object o) {
        return o instanceof class_5321<?> k && registry.equals(k.registry) && location.equals(k.location);
    }
    @Override public int hashCode() { return Objects.hash(registry, location); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}

// Stand-in for Minecraft's block state definition (intermediary class_2689): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The properties of a block and its states, one state object per combination of values. */
public class class_2689<O, S> {
    private final class_2248 block;
    private final List<class_2769<?>> properties;
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();

    private class_2689(class_2248 block, List<class_2769<?>> properties) { this.block = block; this.properties = List.copyOf(properties); }

    static class_2689<class_2248, class_2680> of(class_2248 block, List<class_2769<?>> properties) { return new class_2689<>(block, properties); }

    public class_2769<?> method_11663(String name) { for (class_2769<?> p : properties) if (p.method_11899().equals(name)) return p; return null; }

    /** The state with every property at its first value. */
    @SuppressWarnings("unchecked")
    public S method_11664() {
        Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (class_2769<?> property : properties) values.put(property, property.method_11898().get(0));
        return (S) state(values);
    }

    @SuppressWarnings("unchecked")
    class_2680 state(Map<class_2769<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> new class_2680(block, v, (class_2689<class_2248, class_2680>) this));
    }

    /** Collects a block's properties while it is built. */
    public static class class_2690<O, S> {
        final List<class_2769<?>> properties = new java.util.ArrayList<>();

        public class_2690<O, S> method_11667(class_2769<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }
    }
}

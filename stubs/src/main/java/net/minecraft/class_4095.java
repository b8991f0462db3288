// Stand-in for Minecraft's mob brain (intermediary class_4095): only what the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** A mob's memories: values stored by memory type. A plain mob's brain tracks none. */
public class class_4095<E extends class_1309> {
    private final Map<class_4140<?>, Object> memories = new HashMap<>();

    /** Whether the memory type is in the given state (field_18458: tracked by this brain). */
    public boolean method_18876(class_4140<?> type, class_4141 status) { return memories.containsKey(type); }
    public boolean method_18896(class_4140<?> type) { return memories.get(type) != null; }
    @SuppressWarnings("unchecked")
    public <U> Optional<U> method_18904(class_4140<U> type) { return Optional.ofNullable((U) memories.get(type)); }
    public <U> void method_18875(class_4140<U> type) { if (memories.containsKey(type)) memories.put(type, null); }
}

// Stand-in for Minecraft's mapped registry (intermediary class_2370): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** A registry that really registers: values by id, and ids by value. */
public class class_2370<T> implements class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    /** Data-pack tags by entry id, bound to the entry now or once it registers (as the game binds loaded tags). */
    private final Map<class_2960, Set<class_6862<T>>> tags = new HashMap<>();

    /** NeoForge and Forge: old ids that lookups read as the ids they were renamed to. */
    private final Map<class_2960, class_2960> aliases = new HashMap<>();

    public class_2370(class_5321<? extends class_2378<T>> key) { this.key = key; }

    public void addAlias(class_2960 from, class_2960 to) { aliases.put(from, to); }
    private class_2960 resolve(class_2960 id) {
        if (this == class_7923.field_41178 && !byId.containsKey(id) && !aliases.containsKey(id)) class_1802.plain(id); // the game's own items
        return byId.containsKey(id) ? id : aliases.getOrDefault(id, id);
    }

    @Override public class_5321<? extends class_2378<T>> method_46765() { return key; }

    @Override public class_6880.class_6883<T> addEntry(class_5321<T> entryKey, T value) {
        class_2960 id = entryKey.method_29177();
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        class_6880.class_6883<T> entry = new class_6880.class_6883<>(entryKey, value);
        byId.put(id, entry);
        ids.put(value, id);
        tags.getOrDefault(id, Set.of()).forEach(entry::bindTag);
        return entry;
    }

    public void bindTag(class_2960 id, class_6862<T> tag) {
        tags.computeIfAbsent(id, k -> new HashSet<>()).add(tag);
        if (byId.containsKey(id)) byId.get(id).bindTag(tag);
    }

    @Override public class_2960 method_10221(T value) { return ids.get(value); }
    @Override public boolean method_10250(class_2960 id) { return byId.containsKey(resolve(id)); }

    public T method_63535(class_2960 id) { class_6880.class_6883<T> entry = byId.get(resolve(id)); return entry == null ? null : entry.comp_349(); }
    public T method_29107(class_5321<T> entryKey) { return entryKey == null ? null : method_63535(entryKey.method_29177()); }
    public Optional<class_6880.class_6883<T>> method_10223(class_2960 id) { return Optional.ofNullable(byId.get(resolve(id))); }
    public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> entryKey) { return Optional.ofNullable(byId.get(resolve(entryKey.method_29177()))); }

    @Override public Iterable<class_6880<T>> method_40286(class_6862<T> tag) {
        List<class_6880<T>> out = new ArrayList<>();
        for (class_6880.class_6883<T> entry : byId.values()) if (entry.method_40220(tag)) out.add(entry);
        return out;
    }

    @Override public Iterator<T> iterator() { return byId.values().stream().map(class_6880.class_6883::comp_349).iterator(); }
}

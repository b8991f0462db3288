// Stand-in for Minecraft's synched entity data (intermediary class_2945): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The synched values of one entity, by accessor id. */
public class class_2945 {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final class_2941<?>[] types;
    private final Object[] defaults;
    private final Object[] values;
    private final boolean[] dirty;

    private class_2945(class_2941<?>[] types, Object[] defaults) {
        this.types = types;
        this.defaults = defaults;
        this.values = defaults.clone();
        this.dirty = new boolean[defaults.length];
    }

    /** A new accessor for the owner class; ids follow on from those of its superclasses. */
    public static synchronized <T> class_2940<T> method_12791(Class<?> owner, class_2941<T> type) {
        Integer next = NEXT_ID.get(owner);
        if (next == null) {
            next = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (NEXT_ID.containsKey(c)) { next = NEXT_ID.get(c); break; }
            }
        }
        NEXT_ID.put(owner, next + 1);
        return new class_2940<>(next, type);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) { return (T) values[key.comp_2327()]; }

    public <T> void method_12778(class_2940<T> key, T value) {
        if (!Objects.equals(values[key.comp_2327()], value)) {
            values[key.comp_2327()] = value;
            dirty[key.comp_2327()] = true;
        }
    }

    /** The values that differ from their defaults, or null when none do. */
    public List<class_7834<?>> method_46357() {
        List<class_7834<?>> out = new ArrayList<>();
        for (int id = 0; id < values.length; id++) {
            if (types[id] != null && !Objects.equals(values[id], defaults[id])) out.add(entry(id));
        }
        return out.isEmpty() ? null : out;
    }

    /** The values set since the last call, or null when none were. */
    public List<class_7834<?>> method_12781() {
        List<class_7834<?>> out = new ArrayList<>();
        for (int id = 0; id < values.length; id++) {
            if (dirty[id]) { out.add(entry(id)); dirty[id] = false; }
        }
        return out.isEmpty() ? null : out;
    }

    /** Takes on the given values (as the client does from the server). */
    public void method_12779(List<class_7834<?>> entries) {
        for (class_7834<?> entry : entries) values[entry.comp_1115()] = entry.comp_1117();
    }

    /** Host side: every synched value, by accessor id (null where none is defined), as a tracking client is sent them. */
    public Object[] values() { return values.clone(); }

    /** Host side: takes on one value as a client does from the server; the accessor it changed, or null if it was so already. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public class_2940<?> take(int id, Object value) {
        if (id >= values.length || types[id] == null || Objects.equals(values[id], value)) return null;
        values[id] = value;
        return new class_2940(id, types[id]);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private class_7834<?> entry(int id) { return new class_7834(id, types[id], values[id]); }

    /** One synched value as sent over the network. */
    public record class_7834<T>(int comp_1115, class_2941<T> comp_1116, T comp_1117) {
    }

    /** Collects each accessor's default value while the entity defines its data. */
    public static class class_9222 {
        private final Map<Integer, class_2941<?>> types = new HashMap<>();
        private final Map<Integer, Object> defaults = new HashMap<>();

        public class_9222(Object owner) { }

        public <T> class_9222 method_56912(class_2940<T> key, T value) {
            types.put(key.comp_2327(), key.comp_2328());
            defaults.put(key.comp_2327(), value);
            return this;
        }

        public class_2945 method_56914() {
            int size = types.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            class_2941<?>[] t = new class_2941<?>[size];
            Object[] d = new Object[size];
            types.forEach((id, type) -> t[id] = type);
            defaults.forEach((id, value) -> d[id] = value);
            return new class_2945(t, d);
        }
    }
}

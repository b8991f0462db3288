// Stand-in for Minecraft's registry (intermediary class_2378): only what the mod uses.
package net.minecraft;

import java.util.Optional;

/** Values by id; see class_2370 for the one implementation. */
public interface class_2378<T> extends Iterable<T> {
    class_5321<? extends class_2378<T>> method_46765();
    class_2960 method_10221(T value);
    T method_63535(class_2960 id);
    T method_29107(class_5321<T> key);
    Optional<class_6880.class_6883<T>> method_10223(class_2960 id);
    Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key);
    boolean method_10250(class_2960 id);
    Iterable<class_6880<T>> method_40286(class_6862<T> tag);
    class_6880.class_6883<T> addEntry(class_5321<T> key, T value);

    default Optional<T> method_17966(class_2960 id) { return Optional.ofNullable(method_63535(id)); }

    static <T> class_6880.class_6883<T> method_47984(class_2378<T> registry, class_5321<T> key, T value) { return registry.addEntry(key, value); }
}

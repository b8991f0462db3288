// Stand-in for Minecraft's registry holder (intermediary class_6880): only what the mod uses.
package net.minecraft;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public interface class_6880<T> {
    T comp_349();
    Optional<class_5321<T>> method_40230();
    boolean method_40220(class_6862<T> tag);
    /** Whether this holder and {@code other} hold the same value. */
    default boolean method_55838(class_6880<T> other) { return other != null && comp_349() == other.comp_349(); }

    /** A holder registered under a key, carrying the tags bound to it. */
    class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;
        private final Set<class_6862<T>> tags = new HashSet<>();

        public class_6883(class_5321<T> key, T value) { this.key = key; this.value = value; }

        @Override public T comp_349() { return value; }
        public class_5321<T> method_40237() { return key; }
        @Override public Optional<class_5321<T>> method_40230() { return Optional.of(key); }
        @Override public boolean method_40220(class_6862<T> tag) { return tags.contains(tag); }
        /** Binds a tag to this entry (as the game does when data packs load). */
        public void bindTag(class_6862<T> tag) { tags.add(tag); }
        /** Drops the bound tags (as a data reload does before binding them again). */
        public void unbindTags() { tags.clear(); }
    }
}

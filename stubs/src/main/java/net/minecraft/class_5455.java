// Stand-in for Minecraft's registry access (intermediary class_5455): only what the mod uses.
package net.minecraft;

import java.util.Optional;

public interface class_5455 extends class_7225.class_7874 {
    /** The registry under a key; the stand-in serves the built-in registries. */
    @SuppressWarnings("unchecked")
    default <E> Optional<class_2378<E>> method_46759(class_5321<? extends class_2378<? extends E>> key) {
        return Optional.ofNullable((class_2378<E>) class_7923.byKey(key));
    }
}

// Stand-in for Minecraft's registry access (intermediary class_5455): only what the mod uses.
package net.minecraft;

import java.util.Optional;

public interface class_5455 extends class_7225.class_7874 {
    /** The registries a world brings beside the built-in ones (the stand-in game's biomes), by key. */
    java.util.Map<class_5321<?>, class_2378<?>> WORLD = new java.util.HashMap<>();

    /** The registry under a key: a built-in registry or one the world brings. */
    @SuppressWarnings("unchecked")
    default <E> Optional<class_2378<E>> method_46759(class_5321<? extends class_2378<? extends E>> key) {
        return Optional.ofNullable((class_2378<E>) (class_7923.byKey(key) != null ? class_7923.byKey(key) : WORLD.get(key)));
    }
}

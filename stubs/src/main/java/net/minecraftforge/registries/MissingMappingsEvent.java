// Stand-in for Forge's MissingMappingsEvent (not the real loader): ids a loaded world names that no longer exist, to be remapped.
package net.minecraftforge.registries;

import java.util.List;

public class MissingMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(List<Mapping<?>> mappings) { this.mappings = mappings; }

    /** The missing ids of one registry in one namespace. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(net.minecraft.class_5321<? extends net.minecraft.class_2378<T>> registryKey, String namespace) {
        return mappings.stream()
                .filter(m -> m.registryKey.equals(registryKey) && m.key.method_12836().equals(namespace))
                .map(m -> (Mapping<T>) m)
                .toList();
    }

    public static class Mapping<T> {
        private final net.minecraft.class_5321<?> registryKey;
        private final net.minecraft.class_2960 key;
        private T target;

        public Mapping(net.minecraft.class_5321<?> registryKey, net.minecraft.class_2960 key) {
            this.registryKey = registryKey;
            this.key = key;
        }

        public net.minecraft.class_2960 getKey() { return key; }
        public void remap(T target) { this.target = target; }
    }
}

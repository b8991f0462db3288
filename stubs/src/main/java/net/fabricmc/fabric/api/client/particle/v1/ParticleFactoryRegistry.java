// Stand-in for Fabric API's ParticleFactoryRegistry (not the real library): keeps the particle provider factory of each particle type.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ParticleFactoryRegistry {
    private static final ParticleFactoryRegistry INSTANCE = new ParticleFactoryRegistry();
    private final Map<net.minecraft.class_2396<?>, PendingParticleFactory<?>> factories = new LinkedHashMap<>();

    private ParticleFactoryRegistry() {}

    public static ParticleFactoryRegistry getInstance() { return INSTANCE; }

    public <T extends net.minecraft.class_2394> void register(net.minecraft.class_2396<T> type, PendingParticleFactory<T> factory) {
        factories.put(type, factory);
    }

    /** Makes a particle provider once the type's sprites are known. */
    @FunctionalInterface
    public interface PendingParticleFactory<T extends net.minecraft.class_2394> {
        net.minecraft.class_707<T> create(net.minecraft.class_4002 sprites);
    }
}

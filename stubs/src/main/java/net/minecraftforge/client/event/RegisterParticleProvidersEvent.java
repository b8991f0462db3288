// Stand-in for Forge's RegisterParticleProvidersEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public class RegisterParticleProvidersEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.Map<net.minecraft.class_2396<?>, SpriteParticleRegistration<?>> providers = new java.util.LinkedHashMap<>();

    public <T extends net.minecraft.class_2394> void registerSpriteSet(net.minecraft.class_2396<T> type, SpriteParticleRegistration<T> registration) { providers.put(type, registration); }

    /** Makes a particle provider once the type's sprites are known. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends net.minecraft.class_2394> {
        net.minecraft.class_707<T> create(net.minecraft.class_4002 sprites);
    }
}

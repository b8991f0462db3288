/*
 * Mutable holder that pairs a string id with a registry object for a particle type and the factory
 * that builds particles for that type's data P. The full constructor and the setters fill the same
 * three fields. The no-argument constructor leaves all three null until the setters are called, so
 * readers must not assume they are set.
 */
package com.galvomex.fantasy.core.particle;

import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleType;
import net.minecraftforge.fml.RegistryObject;

public class ParticleEntry<P extends IParticleData, T extends ParticleType<P>> {
    String id;
    RegistryObject<T> registryObject;
    IParticleFactory<P> factory;

    public ParticleEntry() {

    }

    /**
     * Stores the given references as they are, with no null checks.
     */
    public ParticleEntry(String id, RegistryObject<T> registryObject, IParticleFactory<P> factory) {
        this.id = id;
        this.registryObject = registryObject;
        this.factory = factory;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RegistryObject<T> getRegistryObject() {
        return registryObject;
    }

    public void setRegistryObject(RegistryObject<T> registryObject) {
        this.registryObject = registryObject;
    }

    public IParticleFactory<P> getFactory() {
        return factory;
    }

    public void setFactory(IParticleFactory<P> factory) {
        this.factory = factory;
    }
}

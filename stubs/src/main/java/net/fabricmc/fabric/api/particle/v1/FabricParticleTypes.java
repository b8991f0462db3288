// Stand-in for Fabric API's FabricParticleTypes (not the real library): makes plain particle types.
package net.fabricmc.fabric.api.particle.v1;

public final class FabricParticleTypes {
    private FabricParticleTypes() {}

    public static net.minecraft.class_2400 simple(boolean alwaysSpawn) { return new net.minecraft.class_2400(alwaysSpawn); }
}

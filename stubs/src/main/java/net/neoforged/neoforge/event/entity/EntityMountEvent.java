// Stand-in for NeoForge's EntityMountEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.event.entity;

public class EntityMountEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private final net.minecraft.class_1297 entityMounting;
    private final net.minecraft.class_1297 entityBeingMounted;
    private final boolean mounting;

    public EntityMountEvent(net.minecraft.class_1297 entityMounting, net.minecraft.class_1297 entityBeingMounted, boolean mounting) {
        this.entityMounting = entityMounting;
        this.entityBeingMounted = entityBeingMounted;
        this.mounting = mounting;
    }

    public net.minecraft.class_1297 getEntityMounting() { return entityMounting; }
    public net.minecraft.class_1297 getEntityBeingMounted() { return entityBeingMounted; }
    public boolean isMounting() { return mounting; }
}

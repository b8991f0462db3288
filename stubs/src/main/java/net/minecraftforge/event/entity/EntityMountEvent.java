// Stand-in for Forge's EntityMountEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event.entity;

public class EntityMountEvent extends net.minecraftforge.eventbus.api.Event {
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
    @Override public boolean isCancelable() { return true; }

}

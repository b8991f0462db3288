// Stand-in for NeoForge's EntityJoinLevelEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private final net.minecraft.class_1297 entity;
    private final net.minecraft.class_1937 level;

    public EntityJoinLevelEvent(net.minecraft.class_1297 entity, net.minecraft.class_1937 level) {
        this.entity = entity;
        this.level = level;
    }

    public net.minecraft.class_1297 getEntity() { return entity; }
    public net.minecraft.class_1937 getLevel() { return level; }
}

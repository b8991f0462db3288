// Stand-in for Forge's EntityLeaveLevelEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.class_1297 entity;
    private final net.minecraft.class_1937 level;

    public EntityLeaveLevelEvent(net.minecraft.class_1297 entity, net.minecraft.class_1937 level) {
        this.entity = entity;
        this.level = level;
    }

    public net.minecraft.class_1297 getEntity() { return entity; }
    public net.minecraft.class_1937 getLevel() { return level; }
}

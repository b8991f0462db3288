// Stand-in for Forge's LivingAttackEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.class_1309 entity;
    private final net.minecraft.class_1282 source;

    public LivingAttackEvent(net.minecraft.class_1309 entity, net.minecraft.class_1282 source, float amount) {
        this.entity = entity;
        this.source = source;
    }

    public net.minecraft.class_1309 getEntity() { return entity; }
    public net.minecraft.class_1282 getSource() { return source; }
    @Override public boolean isCancelable() { return true; }

}

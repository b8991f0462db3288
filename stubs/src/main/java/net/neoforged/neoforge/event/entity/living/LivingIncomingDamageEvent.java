// Stand-in for NeoForge's LivingIncomingDamageEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private final net.minecraft.class_1309 entity;
    private final net.minecraft.class_1282 source;

    public LivingIncomingDamageEvent(net.minecraft.class_1309 entity, net.minecraft.class_1282 source, float amount) {
        this.entity = entity;
        this.source = source;
    }

    public net.minecraft.class_1309 getEntity() { return entity; }
    public net.minecraft.class_1282 getSource() { return source; }
}

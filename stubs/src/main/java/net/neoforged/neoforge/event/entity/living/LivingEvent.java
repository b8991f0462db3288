// Stand-in for NeoForge's LivingEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.event.entity.living;

public abstract class LivingEvent extends net.neoforged.bus.api.Event {

    public static class LivingJumpEvent extends LivingEvent {
        private final net.minecraft.class_1309 entity;

        public LivingJumpEvent(net.minecraft.class_1309 entity) {
            this.entity = entity;
        }

        public net.minecraft.class_1309 getEntity() { return entity; }
    }
}

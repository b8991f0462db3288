// Stand-in for Forge's LivingEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event.entity.living;

public abstract class LivingEvent extends net.minecraftforge.eventbus.api.Event {

    public static class LivingJumpEvent extends LivingEvent {
        private final net.minecraft.class_1309 entity;

        public LivingJumpEvent(net.minecraft.class_1309 entity) {
            this.entity = entity;
        }

        public net.minecraft.class_1309 getEntity() { return entity; }
    }
}

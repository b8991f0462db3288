// Stand-in for NeoForge's PlayerEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerEvent extends net.neoforged.bus.api.Event {

    public static class PlayerLoggedInEvent extends PlayerEvent {
        private final net.minecraft.class_1657 entity;

        public PlayerLoggedInEvent(net.minecraft.class_1657 entity) {
            this.entity = entity;
        }

        public net.minecraft.class_1657 getEntity() { return entity; }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        private final net.minecraft.class_1657 entity;

        public PlayerLoggedOutEvent(net.minecraft.class_1657 entity) {
            this.entity = entity;
        }

        public net.minecraft.class_1657 getEntity() { return entity; }
    }

    public static class BreakSpeed extends PlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final net.minecraft.class_1657 entity;
        private final net.minecraft.class_2680 state;
        private float newSpeed;

        /**
         * The original speed is dropped here, whereas NeoForge's BreakSpeed keeps it for
         * getOriginalSpeed; the stored state has no getter.
         */
        public BreakSpeed(net.minecraft.class_1657 entity, net.minecraft.class_2680 state, float originalSpeed, float newSpeed) {
            this.entity = entity;
            this.state = state;
            this.newSpeed = newSpeed;
        }

        public net.minecraft.class_1657 getEntity() { return entity; }
        public float getNewSpeed() { return newSpeed; }
        public void setNewSpeed(float newSpeed) { this.newSpeed = newSpeed; }
    }
}

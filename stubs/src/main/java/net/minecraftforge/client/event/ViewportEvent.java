// Stand-in for Forge's ViewportEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public abstract class ViewportEvent extends net.minecraftforge.eventbus.api.Event {

    public static class RenderFog extends ViewportEvent {
        private final net.minecraft.class_5636 type;
        private float nearPlaneDistance;
        private float farPlaneDistance;

        public RenderFog(net.minecraft.class_5636 type, float nearPlaneDistance, float farPlaneDistance) {
            this.type = type;
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
        }

        public net.minecraft.class_5636 getType() { return type; }
        /**
         * The near distance is stored but never read back in this stub; Forge's event also offers
         * getNearPlaneDistance.
         */
        public void setNearPlaneDistance(float nearPlaneDistance) { this.nearPlaneDistance = nearPlaneDistance; }
        public void setFarPlaneDistance(float farPlaneDistance) { this.farPlaneDistance = farPlaneDistance; }
        public float getFarPlaneDistance() { return farPlaneDistance; }
        @Override public boolean isCancelable() { return true; }

    }

    public static class ComputeCameraAngles extends ViewportEvent {
        private final double partialTick;
        private float yaw;
        private float pitch;
        private float roll;

        public ComputeCameraAngles(double partialTick, float yaw, float pitch, float roll) {
            this.partialTick = partialTick;
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public double getPartialTick() { return partialTick; }
        public float getYaw() { return yaw; }
        public void setYaw(float yaw) { this.yaw = yaw; }
        public float getPitch() { return pitch; }
        public void setPitch(float pitch) { this.pitch = pitch; }
        public float getRoll() { return roll; }
        public void setRoll(float roll) { this.roll = roll; }
    }
}

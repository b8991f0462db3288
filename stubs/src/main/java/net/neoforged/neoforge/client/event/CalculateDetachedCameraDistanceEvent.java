// Stand-in for NeoForge's CalculateDetachedCameraDistanceEvent (not the real loader): carries its state; getters return what it was made with.
package net.neoforged.neoforge.client.event;

public class CalculateDetachedCameraDistanceEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.class_4184 camera;
    private float distance;

    public CalculateDetachedCameraDistanceEvent(net.minecraft.class_4184 camera, float distance) {
        this.camera = camera;
        this.distance = distance;
    }

    public net.minecraft.class_4184 getCamera() { return camera; }
    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }
}

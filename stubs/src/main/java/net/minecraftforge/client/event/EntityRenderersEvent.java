// Stand-in for Forge's EntityRenderersEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.client.event;

public abstract class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event {

    public static class RegisterRenderers extends EntityRenderersEvent {
        private final java.util.Map<net.minecraft.class_1299<?>, net.minecraft.class_5617<?>> renderers = new java.util.LinkedHashMap<>();

    public <T extends net.minecraft.class_1297> void registerEntityRenderer(net.minecraft.class_1299<? extends T> entityType, net.minecraft.class_5617<T> provider) { renderers.put(entityType, provider); }
    public java.util.Map<net.minecraft.class_1299<?>, net.minecraft.class_5617<?>> getRenderers() { return renderers; }
    }
}

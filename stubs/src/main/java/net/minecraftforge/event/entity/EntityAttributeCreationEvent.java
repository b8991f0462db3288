// Stand-in for Forge's EntityAttributeCreationEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event.entity;

public class EntityAttributeCreationEvent extends net.minecraftforge.eventbus.api.Event {
    private final java.util.Map<net.minecraft.class_1299<? extends net.minecraft.class_1309>, net.minecraft.class_5132> attributes = new java.util.LinkedHashMap<>();

    public void put(net.minecraft.class_1299<? extends net.minecraft.class_1309> entity, net.minecraft.class_5132 map) { attributes.put(entity, map); }
    public java.util.Map<net.minecraft.class_1299<? extends net.minecraft.class_1309>, net.minecraft.class_5132> getAttributes() { return attributes; }
}

// Stand-in for Forge's SpawnPlacementRegisterEvent (not the real loader): carries its state; getters return what it was made with.
package net.minecraftforge.event.entity;

public class SpawnPlacementRegisterEvent extends net.minecraftforge.eventbus.api.Event {
    public enum Operation { OR, AND, REPLACE }

    public record Placement(net.minecraft.class_1299<?> entityType, net.minecraft.class_9168 placementType, net.minecraft.class_2902.class_2903 heightmap, net.minecraft.class_1317.class_4306<?> predicate, Operation operation) {}

    private final java.util.List<Placement> placements = new java.util.ArrayList<>();

    public <T extends net.minecraft.class_1297> void register(net.minecraft.class_1299<T> entityType, net.minecraft.class_9168 placementType, net.minecraft.class_2902.class_2903 heightmap, net.minecraft.class_1317.class_4306<T> predicate, Operation operation) {
        // Each call is only appended here; Forge instead merges predicates per entity type by the
        // operation.
        placements.add(new Placement(entityType, placementType, heightmap, predicate, operation));
    }

    public java.util.List<Placement> getPlacements() { return placements; }
}

// Stand-in for Minecraft's move-entity packet (intermediary class_2684): only what the mod uses.
package net.minecraft;

/** Moves one entity by deltas in the position codec's units; it may carry a rotation too. */
public class class_2684 implements class_2596<class_2602> {
    private final int entityId;
    private final short dx, dy, dz;
    private final boolean hasPosition;

    public class_2684(int entityId, short dx, short dy, short dz, boolean hasPosition) {
        this.entityId = entityId; this.dx = dx; this.dy = dy; this.dz = dz; this.hasPosition = hasPosition;
    }

    public class_1297 method_11645(class_1937 level) { return level.method_8469(entityId); }
    public boolean method_22826() { return hasPosition; }
    public short method_36150() { return dx; }
    public short method_36151() { return dy; }
    public short method_36152() { return dz; }
}

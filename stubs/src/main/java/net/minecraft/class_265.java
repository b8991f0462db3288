// Stand-in for Minecraft's voxel shape (intermediary class_265): only what the mod uses.
package net.minecraft;

import java.util.List;

/** A shape made of boxes in block-local coordinates. */
public class class_265 {
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean method_1110() { return boxes.isEmpty(); }
    public List<class_238> method_1090() { return boxes; }
    /** The largest coordinate along the axis, or negative infinity when empty. */
    public double method_1105(class_2350.class_2351 axis) {
        return boxes.stream().mapToDouble(b -> switch (axis) { case field_11048 -> b.field_1320; case field_11052 -> b.field_1325; case field_11051 -> b.field_1324; })
                .max().orElse(Double.NEGATIVE_INFINITY);
    }
}

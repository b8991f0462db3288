// Stand-in for Minecraft's ray clip context (intermediary class_3959): only what the mod uses.
package net.minecraft;

/** A ray from one point to another, which blocks and fluids stop it, and the entity casting it. */
public record class_3959(class_243 from, class_243 to, class_3960 block, class_242 fluid, class_1297 entity) {
    /** Which block shapes stop the ray. */
    public enum class_3960 { field_17558, field_23142 }

    /** Which fluids stop the ray. */
    public enum class_242 { field_1348 }
}

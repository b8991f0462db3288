// Stand-in for Minecraft's collision context (intermediary class_3726): only what the mod uses.
package net.minecraft;

/** Who a collision shape is asked for: nobody, or an entity. */
public record class_3726(class_1297 entity) {
    private static final class_3726 EMPTY = new class_3726(null);

    public static class_3726 method_16194() { return EMPTY; }
    public static class_3726 method_16195(class_1297 entity) { return new class_3726(entity); }
    /** Whether the entity stands at or above the block (the stand-in reads no shape heights). */
    public boolean method_16192(class_265 shape, class_2338 pos, boolean orAtTop) { return entity != null && entity.method_23318() >= pos.method_10264(); }
}

// Stand-in for Minecraft's entity renderer (intermediary class_897): only what the mod uses.
package net.minecraft;

/** Fills render states from entities; draws nothing. */
public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected float field_4673;

    protected class_897(class_5617.class_5618 context) {}

    public abstract S method_55269();

    /** A fresh state filled from the entity. */
    public final S method_62425(T entity, float partialTick) {
        S state = method_55269();
        method_62354(entity, state, partialTick);
        return state;
    }

    public void method_62354(T entity, S state, float partialTick) {
        state.field_53328 = (float) entity.method_23317();
        state.field_53330 = entity.method_17682();
    }

    protected boolean method_62406(T entity) { return true; }
    protected boolean method_4071(T entity, double distanceSq) { return false; }
    protected class_2561 method_62426(T entity) { return entity.method_5476(); }
    protected class_238 method_62463(T entity) { return entity.method_5829(); }
    public void method_3936(S state, class_4587 poseStack, class_11659 collector, class_12075 camera) {}
}

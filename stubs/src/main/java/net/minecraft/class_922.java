// Stand-in for Minecraft's living entity renderer (intermediary class_922): only what the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_583<S>> extends class_897<T, S>
        implements class_3883<S, M> {
    protected M field_4737;
    protected final List<class_3887<S, M>> field_4738 = new ArrayList<>();

    protected class_922(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.field_4737 = model;
        this.field_4673 = shadowRadius;
    }

    @Override public M method_4038() { return field_4737; }
    protected final boolean method_4046(class_3887<S, M> layer) { return field_4738.add(layer); }

    /** Fills the state (the mod's RiderRenderMixin adds to its tail). */
    public void method_62355(T entity, S state, float partialTick) {
        super.method_62354(entity, state, partialTick);
        // The angles here are the entity's current ones and partialTick goes unused, unlike the
        // game, which eases rotations between ticks.
        state.field_53446 = entity.method_36454();
        state.field_53447 = entity.method_36454();
        state.field_53448 = entity.method_36455();
    }
    @Override public void method_62354(T entity, S state, float partialTick) { method_62355(entity, state, partialTick); }

    public abstract class_2960 method_3885(S state);
    /** Draws the body: sets up rotations, scale and the model's pose; nothing is drawn. */
    @Override public void method_3936(S state, class_4587 poseStack, class_11659 collector, class_12075 camera) {
        method_4054(state, poseStack, collector, camera);
    }
    public void method_4054(S state, class_4587 poseStack, class_11659 collector, class_12075 camera) {
        poseStack.method_22903();
        method_4058(state, poseStack, state.field_53446, 1.0F);
        method_4042(state, poseStack);
        field_4737.method_2819(state);
        poseStack.method_22909();
    }
    protected void method_4058(S state, class_4587 poseStack, float bodyRot, float entityScale) {}
    protected void method_4042(S state, class_4587 poseStack) {}
    protected float method_55832(S state) { return 0.0F; }
    protected int method_62484(S state) { return 0; }
    /**
     * This stub always gives null, where the game gives a render type unless the entity is hidden.
     */
    protected class_1921 method_24302(S state, boolean visibleToSelf, boolean translucent, boolean outline) { return null; }
}

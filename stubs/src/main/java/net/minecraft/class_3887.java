// Stand-in for Minecraft's render layer (intermediary class_3887): only what the mod uses.
package net.minecraft;

public abstract class class_3887<S extends class_10017, M> {
    private final class_3883<S, M> parent;

    public class_3887(class_3883<S, M> parent) { this.parent = parent; }

    public M method_17165() { return parent.method_4038(); }

    /** Draws a model with a texture and tint (the stand-in draws nothing). */
    protected static <S extends class_10042> void method_23199(class_583<S> model, class_2960 texture, class_4587 poseStack, class_11659 collector, int light, S state, int color, int order) { }

    public abstract void method_4199(class_4587 poseStack, class_11659 collector, int light, S state, float yRot, float xRot);
}

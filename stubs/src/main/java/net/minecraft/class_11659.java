// Stand-in for Minecraft's submit node collector (intermediary class_11659): only what the mod uses; the stand-in draws nothing.
package net.minecraft;

public interface class_11659 {
    /** Submits custom geometry drawn by {@code geometry} with one render type. */
    default void method_73483(class_4587 poseStack, class_1921 type, Geometry geometry) {}

    /** The collector for submissions at the given order (later orders draw on top). */
    default class_11659 method_73529(int order) { return this; }

    /** Submits a model drawn with one render type. */
    default <S> void method_73489(Object model, S state, class_4587 poseStack, class_1921 type, int light, int overlay, int outlineColor, Object crumbling) {}

    /** Writes vertices for one pose into a buffer. */
    @FunctionalInterface
    interface Geometry {
        void render(class_4587.class_4665 pose, class_4588 buffer);
    }
}

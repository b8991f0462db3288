// Stand-in for Minecraft's game renderer (intermediary class_757): only what the mod uses.
package net.minecraft;

/** Sets the camera up each frame (the mod's GameRendererMixin hooks after that); draws nothing. */
public class class_757 {
    private final class_310 field_4015;
    private final class_4184 field_18765 = new class_4184();

    public class_757(class_310 client) { this.field_4015 = client; }

    /** Renders the level for a frame: places the camera at the camera entity. */
    public void method_3188(float partialTick, long nanoTime, class_4587 poseStack) {
        class_1297 entity = field_4015.method_1560();
        if (entity == null || field_4015.field_1687 == null) return;
        boolean detached = !field_4015.field_1690.method_31044().method_31034();
        field_18765.method_19321(field_4015.field_1687, entity, detached, field_4015.field_1690.method_31044().method_31035(), partialTick);
    }
}

// Stand-in for Minecraft's game renderer (intermediary class_757): only what the mod uses.
package net.minecraft;

/**
 * A frame's view, drawing nothing: sets the camera up at the camera entity (the mod's camera mixins act in there),
 * lets the loaders' camera event change its angles (the roll goes onto the pose stack), and works out the field of
 * view and the fog for the camera's fluid.
 */
public class class_757 {
    /** The options' field of view, in degrees, and render distance, in blocks (the game's defaults). */
    private static final float FOV = 70.0F, RENDER_DISTANCE = 192.0F;

    private final class_310 field_4015;
    private final class_4184 field_18765 = new class_4184();
    private final class_758 fogRenderer = new class_758();
    private float roll, fov, fog;

    public class_757(class_310 client) { this.field_4015 = client; }

    /** Renders the level for a frame: places the camera at the camera entity. */
    public void method_3188(float partialTick, long nanoTime, class_4587 poseStack) {
        class_1297 entity = field_4015.method_1560();
        if (entity == null || field_4015.field_1687 == null) return;
        class_5498 type = field_4015.field_1690.method_31044();
        field_18765.method_19321(field_4015.field_1687, entity, !type.method_31034(), type.method_31035(), partialTick);
        float[] angles = standin.patch.Patches.current.cameraAngles(field_18765, partialTick);
        roll = 0;
        if (angles != null) {
            field_18765.setAnglesInternal(angles[0], angles[1]);
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(angles[2]));
            roll = angles[2];
        }
        double fovEffects = field_4015.field_1690.method_42454().method_41753();
        fov = FOV * (entity instanceof class_742 player ? player.method_3118(type.method_31034(), (float) fovEffects) : 1.0F);
        fog = fogRenderer.method_3211(field_18765, RENDER_DISTANCE, entity.method_5771() ? class_5636.field_27885 : class_5636.field_27888).field_60584;
    }

    public class_4184 method_19418() { return field_18765; }
    /** Host side: the last frame's view: its roll (the camera's and the pose stack's), field of view and fog distance. */
    public float roll() { return field_18765.roll() + roll; }
    public float fov() { return fov; }
    public float fog() { return fog; }
}

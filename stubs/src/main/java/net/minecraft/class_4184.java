// Stand-in for Minecraft's camera (intermediary class_4184): only what the mod uses.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private static final Vector3f field_52123 = new Vector3f(0.0F, 0.0F, -1.0F);
    private static final Vector3f field_52124 = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3f field_52125 = new Vector3f(-1.0F, 0.0F, 0.0F);

    private final Quaternionf field_21518 = new Quaternionf();
    private final Vector3f field_18714 = new Vector3f(field_52123);
    private final Vector3f field_18715 = new Vector3f(field_52124);
    private final Vector3f field_18716 = new Vector3f(field_52125);
    private boolean field_18719;
    private float field_18717;
    private float field_18718;
    private class_243 position = class_243.field_1353;

    public class_4184() {}

    /** Places the camera at the entity's eyes, looking the way it looks (turned around when mirrored). */
    public void method_19321(class_1922 level, class_1297 entity, boolean detached, boolean mirrored, float partialTick) {
        this.field_18719 = detached;
        this.position = entity.method_5836(partialTick);
        if (detached && mirrored) {
            method_19325(entity.method_36454() + 180.0F, -entity.method_36455());
        } else {
            method_19325(entity.method_36454(), entity.method_36455());
        }
    }

    protected void method_19325(float yRot, float xRot) {
        this.field_18717 = xRot;
        this.field_18718 = yRot;
        this.field_21518.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        field_52123.rotate(this.field_21518, this.field_18714);
        field_52124.rotate(this.field_21518, this.field_18715);
        field_52125.rotate(this.field_21518, this.field_18716);
    }

    public class_243 method_71156() { return position; }
    public float method_19329() { return field_18717; }
    public float method_19330() { return field_18718; }
}

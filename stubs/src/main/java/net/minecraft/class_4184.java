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
    private float distance;

    public class_4184() {}

    /**
     * Sets the camera up for a frame: at the entity's eyes looking its way, then the view's final angles (turned
     * around when mirrored), then, detached, moved back by its distance (the entity's camera distance, which the
     * loaders' patches may change) along the view.
     */
    public void method_19321(class_1922 level, class_1297 entity, boolean detached, boolean mirrored, float partialTick) {
        this.field_18719 = detached;
        method_19325(entity.method_5705(partialTick), entity.method_5695(partialTick));
        this.position = entity.method_5836(partialTick);
        boolean turned = detached && mirrored;
        method_19325(turned ? field_18718 + 180.0F : field_18718, turned ? -field_18717 : field_18717);
        this.distance = 0;
        if (detached) {
            float own = entity instanceof class_1309 living ? living.method_55693() * (float) living.method_45325(class_5134.field_59674) : 4.0F;
            this.distance = method_19318(standin.patch.Patches.current.cameraDistance(this, own));
            this.position = position.method_1031(field_18714.x() * -distance, field_18714.y() * -distance, field_18714.z() * -distance);
        }
    }

    /** The distance the detached camera may go back (the game shortens it at blocks; the stand-in leaves it as asked). */
    protected float method_19318(float distance) { return distance; }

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

    /** NeoForge and Forge: the angles their camera event settled on. */
    public void setAnglesInternal(float yaw, float pitch) { method_19325(yaw, pitch); }
    /** Host side: how far back the camera went, and its roll in degrees (from its rotation). */
    public float distance() { return distance; }
    public float roll() { return (float) -Math.toDegrees(field_21518.getEulerAnglesYXZ(new Vector3f()).z()); }
}

// Stand-in for Minecraft's single-quad particle (intermediary class_3940): only what the mod uses.
package net.minecraft;

public abstract class class_3940 extends class_703 {
    /**
     * Starts at a fixed 0.1 in this stub, unlike the game, whose constructor picks a random size
     * no larger than that.
     */
    protected float field_17867 = 0.1F;
    protected float field_62637, field_62638;
    protected class_1058 sprite;
    protected float red = 1.0F, green = 1.0F, blue = 1.0F, alpha = 1.0F;

    protected class_3940(class_638 level, double x, double y, double z, class_1058 sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
    }

    protected abstract class_11941 method_74255();
    public float method_18132(float partialTick) { return field_17867; }
    protected float method_18133() { return 0.0F; }
    protected float method_18134() { return 1.0F; }
    protected void method_74307(class_1058 sprite) { this.sprite = sprite; }
    protected void method_74305(float red, float green, float blue) { this.red = red; this.green = green; this.blue = blue; }
    protected void method_74308(float alpha) { this.alpha = alpha; }

    /** How a particle's quad is drawn. */
    public record class_11941(String name) {
        public static final class_11941 field_62640 = new class_11941("field_62640");
        public static final class_11941 field_62641 = new class_11941("field_62641");
    }
}

// Stand-in for Minecraft's particle (intermediary class_703): only what the mod uses.
package net.minecraft;

/** Position, motion, age and lifetime; ticks by aging and drifting, with no collision. */
public abstract class class_703 {
    protected final class_638 field_3851;
    protected final class_5819 field_3840 = class_5819.method_43047();
    protected double x, y, z;
    protected double field_3852, field_3869, field_3850;
    protected float field_3844;
    protected float field_28786 = 0.98F;
    protected boolean field_3862 = true;
    protected boolean field_3843;
    protected int field_3866;
    protected int field_3847;
    private class_238 box;

    protected class_703(class_638 level, double x, double y, double z) {
        this.field_3851 = level;
        this.field_3847 = (int) (4.0F / (field_3840.method_43057() * 0.9F + 0.1F));
        method_3067(new class_238(x - 0.1, y, z - 0.1, x + 0.1, y + 0.2, z + 0.1));
    }

    public void method_3070() {
        if (field_3866++ >= field_3847) { field_3843 = true; return; }
        field_3869 -= 0.04 * field_3844;
        method_3069(field_3852, field_3869, field_3850);
        field_3852 *= field_28786; field_3869 *= field_28786; field_3850 *= field_28786;
    }

    public void method_3069(double dx, double dy, double dz) {
        method_3067(method_3064().method_989(dx, dy, dz));
        method_3072();
    }

    public int method_3068(float partialTick) { return 0; }
    public class_238 method_3064() { return box; }
    public void method_3067(class_238 box) { this.box = box; }
    /** Puts the position back at the box's bottom centre. */
    protected void method_3072() {
        this.x = (box.field_1323 + box.field_1320) / 2.0;
        this.y = box.field_1322;
        this.z = (box.field_1321 + box.field_1324) / 2.0;
    }
}

// Stand-in for Minecraft's block sound group (intermediary class_2498): only what the mod uses.
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_11537 = group("field_11537");
    public static final class_2498 field_17579 = group("field_17579");
    public static final class_2498 field_22143 = group("field_22143");
    public static final class_2498 field_27197 = group("field_27197");
    public static final class_2498 field_42771 = group("field_42771");
    /** The group of blocks whose settings name none. */
    static final class_2498 DEFAULT = group("default");

    private final float volume, pitch;
    private final class_3414 breakSound, stepSound;

    public class_2498(float volume, float pitch, class_3414 breakSound, class_3414 stepSound) {
        this.volume = volume; this.pitch = pitch; this.breakSound = breakSound; this.stepSound = stepSound;
    }

    /**
     * The sound ids here are built from the stub's field names, such as block.field_11537.break.
     * Minecraft's groups point at their own registered sound events instead.
     */
    private static class_2498 group(String name) {
        return new class_2498(1.0F, 1.0F, class_3414.method_47908(class_2960.method_60656("block." + name + ".break")),
                class_3414.method_47908(class_2960.method_60656("block." + name + ".step")));
    }

    public float method_10597() { return volume; }
    public float method_10599() { return pitch; }
    public class_3414 method_10595() { return breakSound; }
    public class_3414 method_10594() { return stepSound; }
}

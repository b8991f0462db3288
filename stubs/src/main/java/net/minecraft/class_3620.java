// Stand-in for Minecraft's map colour (intermediary class_3620): only what the mod uses.
package net.minecraft;

public final class class_3620 {
    public static final class_3620 field_15981 = new class_3620();
    public static final class_3620 field_16008 = new class_3620();
    public static final class_3620 field_16012 = new class_3620();
    public static final class_3620 field_16014 = new class_3620();
    public static final class_3620 field_16016 = new class_3620();
    public static final class_3620 field_16024 = new class_3620();
    public static final class_3620 field_16030 = new class_3620();

    private class_3620() {}
}

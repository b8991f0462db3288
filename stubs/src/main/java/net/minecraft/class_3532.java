// Stand-in for Minecraft's math helpers (intermediary class_3532): only what the mod uses.
package net.minecraft;

/**
 * Math helpers computed with java.lang.Math; the game's sine and cosine read a lookup table
 * instead, so results here can differ slightly.
 */
public final class class_3532 {
    private class_3532() {}

    public static int method_15340(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
    public static float method_15363(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    public static double method_15350(double value, double min, double max) { return value < min ? min : Math.min(value, max); }
    public static double method_15349(double y, double x) { return Math.atan2(y, x); }
    public static int method_15357(double value) { return (int) Math.floor(value); }
    public static int method_15384(double value) { return (int) Math.ceil(value); }
    public static float method_15362(float radians) { return (float) Math.cos(radians); }
    public static float method_15374(float radians) { return (float) Math.sin(radians); }
    /** An angle in degrees wrapped into [-180, 180). */
    public static float method_15393(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }
    /** Interpolates between two angles in degrees along the shorter way. */
    public static float method_17821(float delta, float start, float end) { return start + delta * method_15393(end - start); }
}

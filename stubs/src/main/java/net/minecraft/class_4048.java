// Stand-in for Minecraft's entity dimensions (intermediary class_4048): only what the mod uses.
package net.minecraft;

public record class_4048(float width, float height, boolean fixed) {
    public static class_4048 method_18384(float width, float height) { return new class_4048(width, height, false); }
    public class_4048 method_18383(float scale) { return fixed || scale == 1.0F ? this : new class_4048(width * scale, height * scale, false); }
}

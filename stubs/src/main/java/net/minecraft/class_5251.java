// Stand-in for Minecraft's text colour (intermediary class_5251): only what the mod uses.
package net.minecraft;

public record class_5251(int rgb) {
    public static class_5251 method_27717(int rgb) { return new class_5251(rgb & 0xFFFFFF); }
}

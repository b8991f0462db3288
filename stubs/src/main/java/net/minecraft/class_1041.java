// Stand-in for Minecraft's window (intermediary class_1041): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1041 {
    private int width = 854, height = 480, scaledWidth = 427, scaledHeight = 240;

    public int method_4480() { return width; }
    public int method_4507() { return height; }
    public int method_4486() { return scaledWidth; }
    public int method_4502() { return scaledHeight; }
    public double method_4495() { return 2.0; }
}

// Stand-in for Minecraft's player face renderer (intermediary class_7532): only what the mod uses; the stand-in draws nothing.
package net.minecraft;

public final class class_7532 {
    private class_7532() {}

    public static void method_52722(class_332 graphics, class_8685 skin, int x, int y, int size) { }
}

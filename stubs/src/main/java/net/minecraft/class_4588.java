// Stand-in for Minecraft's vertex consumer (intermediary class_4588): only what the mod uses; the stand-in draws nothing.
package net.minecraft;

public interface class_4588 {
    default class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) { return this; }
    default class_4588 method_1336(int red, int green, int blue, int alpha) { return this; }
    default class_4588 method_22913(float u, float v) { return this; }
    default class_4588 method_22922(int overlay) { return this; }
    default class_4588 method_60803(int light) { return this; }
    default class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) { return this; }
}

// Stand-in for Minecraft's block getter (intermediary class_1922): only what the mod uses. Not the real thing.
package net.minecraft;

public interface class_1922 {
    default class_2680 method_8320(class_2338 pos) { return class_2246.field_10124.method_9564(); }
    default class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }
    default class_2586 method_8321(class_2338 pos) { return null; }
}

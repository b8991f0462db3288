// Stand-in for Minecraft's render types (intermediary class_12249): only what the mod uses; the stand-in draws nothing, so there are none.
package net.minecraft;

public final class class_12249 {
    private class_12249() {}

    public static class_1921 method_75988(class_2960 texture, boolean flag) { return null; }
    public static class_1921 method_76000(class_2960 texture) { return null; }
    public static class_1921 method_76014(class_2960 texture) { return null; }
}

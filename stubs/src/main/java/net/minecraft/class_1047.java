// Stand-in for Minecraft's missing-texture sprite (intermediary class_1047): only what the mod uses. Not the real thing.
package net.minecraft;

public final class class_1047 {
    private class_1047() {}

    public static class_2960 method_4539() { return class_2960.method_60656("missingno"); }
}

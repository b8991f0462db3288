// Stand-in for Minecraft's memory module type (intermediary class_4140): only what the mod uses.
package net.minecraft;

public final class class_4140<U> {
    public static final class_4140<class_1309> field_22355 = new class_4140<>();

    private class_4140() {}
}

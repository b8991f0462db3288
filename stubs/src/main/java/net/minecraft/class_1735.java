// Stand-in for Minecraft's menu slot (intermediary class_1735): only what the mod uses. Not the real thing.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871;
    private final int index;
    public final int field_7873, field_7872;

    public class_1735(class_1263 container, int index, int x, int y) { this.field_7871 = container; this.index = index; this.field_7873 = x; this.field_7872 = y; }

    public class_1799 method_7677() { return field_7871.method_5438(index); }
    public boolean method_7681() { return !method_7677().method_7960(); }
    public void method_53512(class_1799 stack) { field_7871.method_5447(index, stack); method_7668(); }
    public void method_7668() { field_7871.method_5431(); }
    public boolean method_7680(class_1799 stack) { return true; }
    public boolean method_7674(class_1657 player) { return true; }
    public boolean method_7682() { return true; }
    /**
     * Minecraft takes the container's limit here; this stub takes the held item's own.
     */
    public int method_7675() { return method_7677().method_7914(); }
    public class_2960 method_7679() { return null; }
}

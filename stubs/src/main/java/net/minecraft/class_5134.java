// Stand-in for Minecraft's attribute constants (intermediary class_5134): only what the mod uses.
package net.minecraft;

public final class class_5134 {
    private class_5134() {}

    /** Host side: the attributes by their ids, as the game's attribute registry holds them (for /attribute). */
    public static final java.util.Map<class_2960, class_6880<class_1320>> BY_ID = new java.util.HashMap<>();

    public static final class_6880<class_1320> field_23716 = attribute("field_23716", 1.0, 1024.0);
    public static final class_6880<class_1320> field_23717 = attribute("field_23717", 0.0, 2048.0);
    public static final class_6880<class_1320> field_23718 = attribute("field_23718", 0.0, 1.0);
    public static final class_6880<class_1320> field_23719 = attribute("field_23719", 0.0, 1024.0);
    public static final class_6880<class_1320> field_23720 = attribute("field_23720", 0.0, 1024.0);
    public static final class_6880<class_1320> field_23721 = attribute("field_23721", 0.0, 2048.0);
    public static final class_6880<class_1320> field_23724 = attribute("field_23724", 0.0, 30.0);
    public static final class_6880<class_1320> field_23725 = attribute("field_23725", 0.0, 20.0);
    public static final class_6880<class_1320> field_23728 = attribute("field_23728", 0.0, 32.0);
    public static final class_6880<class_1320> field_47761 = attribute("field_47761", 0.0, 10.0);
    public static final class_6880<class_1320> field_49078 = attribute("field_49078", -1.0, 1.0);
    public static final class_6880<class_1320> field_59674 = attribute("field_59674", 0.0, 64.0);
    /** The size attribute, minecraft:scale (the code names it nowhere): a living entity's width and height are times it. */
    public static final class_6880<class_1320> SCALE = attribute("scale", 0.0625, 16.0);

    private static class_6880<class_1320> attribute(String name, double min, double max) {
        class_5321<class_2378<class_1320>> registry = class_5321.registryKey("attribute");
        class_6880<class_1320> holder = new class_6880.class_6883<>(class_5321.method_29179(registry, class_2960.method_60656(name)), new class_1320(name, min, max));
        BY_ID.put(class_2960.method_60656(name), holder);
        return holder;
    }
}

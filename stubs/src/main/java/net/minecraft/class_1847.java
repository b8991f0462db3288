// Stand-in for Minecraft's vanilla potions (intermediary class_1847): only what the mod uses. Not the real thing.
package net.minecraft;

public final class class_1847 {
    private class_1847() {}

    public static final class_6880<class_1842> field_8999 = new class_6880.class_6883<>(class_5321.method_29179(class_7924.field_41215, class_2960.method_60656("awkward")), new class_1842("awkward"));

    static { class_7923.field_41179.addEntry(class_5321.method_29179(class_7924.field_41215, class_2960.method_60656("awkward")), field_8999.comp_349()); }
}

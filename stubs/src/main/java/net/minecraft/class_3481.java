// Stand-in for Minecraft's block tags (intermediary class_3481): only what the mod uses.
package net.minecraft;

public final class class_3481 {
    private class_3481() {}
    public static final class_6862<class_2248> field_21952 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("field_21952"));
    public static final class_6862<class_2248> field_23799 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("field_23799"));
}

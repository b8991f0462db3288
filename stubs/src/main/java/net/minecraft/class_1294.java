// Stand-in for Minecraft's vanilla mob effects (intermediary class_1294), registered under their ids: only what the mod uses. Not the real thing.
package net.minecraft;

public final class class_1294 {
    private class_1294() {}

    public static final class_6880<class_1291> field_38092 = effect("field_38092");
    public static final class_6880<class_1291> field_5898 = effect("field_5898");
    public static final class_6880<class_1291> field_5899 = effect("field_5899");
    public static final class_6880<class_1291> field_5902 = effect("field_5902");
    public static final class_6880<class_1291> field_5904 = effect("field_5904");
    public static final class_6880<class_1291> field_5905 = effect("field_5905");
    public static final class_6880<class_1291> field_5906 = effect("field_5906");
    public static final class_6880<class_1291> field_5907 = effect("field_5907");
    public static final class_6880<class_1291> field_5909 = effect("field_5909");
    public static final class_6880<class_1291> field_5910 = effect("field_5910");
    public static final class_6880<class_1291> field_5911 = effect("field_5911");
    public static final class_6880<class_1291> field_5912 = effect("field_5912");
    public static final class_6880<class_1291> field_5913 = effect("field_5913");
    public static final class_6880<class_1291> field_5917 = effect("field_5917");
    public static final class_6880<class_1291> field_5918 = effect("field_5918");
    public static final class_6880<class_1291> field_5919 = effect("field_5919");
    public static final class_6880<class_1291> field_5920 = effect("field_5920");
    public static final class_6880<class_1291> field_5923 = effect("field_5923");
    public static final class_6880<class_1291> field_5924 = effect("field_5924");
    public static final class_6880<class_1291> field_5925 = effect("field_5925");
    public static final class_6880<class_1291> field_5927 = effect("field_5927");

    /**
     * Ids and translation keys here use the field's name, and each effect has no category, colour
     * 0 and no modifiers; Minecraft's have ids like minecraft:speed and their own categories and
     * colours.
     */
    private static class_6880<class_1291> effect(String name) {
        return class_2378.method_47984(class_7923.field_41174, class_5321.method_29179(class_7924.field_41208, class_2960.method_60656(name)), new class_1291("effect.minecraft." + name));
    }
}
